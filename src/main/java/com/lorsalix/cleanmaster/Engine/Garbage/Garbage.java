/*
 * Garbage holds one named item of junk with its size totals and a key-sorted map of GarbageFile
 * entries, and it can be copied and printed. clone builds an empty instance and fills it through
 * cloneFrom, which copies the scalar fields and refills the map. The copied map refers to the same
 * GarbageFile objects as the source. toString nests each file's text one tab deeper than the
 * item's own fields.
 */
package com.lorsalix.cleanmaster.Engine.Garbage;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Garbage implements Cloneable
{
    public String                           strKey;                 // 惟一标识符
    public String                           strShowName;            // 显示名称
    public long                             lSize;                  // 垃圾大小
    public long                             lExpectCleanSize;       // 预计清理的大小
    public long                             lFileCount;             // 文件数量
    public boolean                          bCritical;
    /**
     * Being a TreeMap, it iterates in key order, so toString lists the files sorted by key.
     */
    public TreeMap<String,GarbageFile>      files;                  // 垃圾文件列表
    public GarbageGroup                     gg;

    public Garbage()
    {
        files = new TreeMap<String,GarbageFile>();
    }

    public Garbage clone()
    {
        Garbage g = new Garbage();
        g.cloneFrom(this);
        return g;
    }

    public void cloneFrom(Garbage src)
    {
        if(src == null)
            throw new NullPointerException("Garbage clone parameter src is null");

        strKey              = src.strKey;
        strShowName         = src.strShowName;
        lSize               = src.lSize;
        lExpectCleanSize    = src.lExpectCleanSize;
        lFileCount          = src.lFileCount;
        bCritical           = src.bCritical;

        // Clearing first makes the map match src exactly instead of merging with entries this
        // instance already held.
        files.clear();
        files.putAll(src.files);
    }

    public String toString()
    {
        String info = "";
        info += "\n";
        info += "Garbage:\n";
        info += "Key=" + strKey + "\n";
        info += "ShowName=" + strShowName + "\n";
        info += "Size=" + String.valueOf(lSize) + "\n";
        info += "ExpectCleanSize=" + String.valueOf(lExpectCleanSize) + "\n";
        info += "FileCount=" + String.valueOf(lFileCount) + "\n";
        info += "Critical=" + String.valueOf(bCritical) + "\n";
        info += "\n";

        Iterator<Map.Entry<String, GarbageFile>> iter = files.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, GarbageFile> entry = iter.next();
            GarbageFile value = entry.getValue();

            // replaceAll treats "\n" as a regex that matches each newline and puts a tab after it,
            // so "\nGarbageFile:...Url=/a\n" becomes "\n\tGarbageFile:...Url=/a\n\t", indenting
            // the file under this item.
            info += value.toString().replaceAll("\n", "\n\t");
        }

        return info;
    }

}
