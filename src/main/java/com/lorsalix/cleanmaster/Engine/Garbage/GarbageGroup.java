/*
 * GarbageGroup gathers Garbage items of one Cmn.GARBAGE_TYPE in a key-sorted map, together with
 * totals for size, expected clean size and file count. A new group starts as NOTGARBAGE with an
 * empty map. clone fills a new instance through cloneFrom, and the copied map refers to the same
 * Garbage objects as the source. toString prints the totals and then each item indented by one
 * tab, so the files inside each item end up two tabs deep.
 */
package com.lorsalix.cleanmaster.Engine.Garbage;

import com.lorsalix.cleanmaster.Engine.Cmn;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class GarbageGroup implements Cloneable
{
    public Cmn.GARBAGE_TYPE                    type;                   // 垃圾类型
    public long                                lSize;                  // 垃圾大小
    public long                                lExpectCleanSize;       // 预计清理的大小
    public long                                lFileCount;             // 文件数量
    public TreeMap<String, Garbage>            garbages;               // 垃圾包列表

    public GarbageGroup()
    {
        // Gives type a non-null default, which toString relies on when it calls type.toString().
        type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
        garbages = new TreeMap<String, Garbage>();
    }

    public GarbageGroup clone()
    {
        GarbageGroup gg = new GarbageGroup();
        gg.cloneFrom(this);
        return gg;
    }

    public void cloneFrom(GarbageGroup src)
    {
        if(src == null)
            throw new NullPointerException("GarbageGroup cloneFrom parameter src is null");

        type            = src.type;
        lSize           = src.lSize;
        lExpectCleanSize= src.lExpectCleanSize;
        lFileCount      = src.lFileCount;

        // Clearing before putAll keeps the copy from mixing in entries it held before.
        garbages.clear();
        garbages.putAll(src.garbages);
    }

    public String toString()
    {
        String info = "";
        info += "\n";
        info += "GarbageGroup:\n";
        info += "Type=" + type.toString() + "\n";
        info += "Size=" + String.valueOf(lSize) + "\n";
        info += "ExpectCleanSize=" + String.valueOf(lExpectCleanSize) + "\n";
        info += "FileCount=" + String.valueOf(lFileCount) + "\n";

        Iterator<Map.Entry<String, Garbage>> iter = garbages.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, Garbage> entry = iter.next();
            Garbage value = entry.getValue();

            info += value.toString().replaceAll("\n", "\n\t");
        }
        return info;
    }
}
