/*
 * Collects what a scan found: total size and file count, the size and file count expected to be
 * cleaned, garbage groups keyed by type, and garbage-info entries keyed by string. The constructor
 * and reset run the base reset first, then zero the counters and empty both maps. cloneFrom copies
 * another ScanResult field by field. toString renders the counters and then each group while
 * holding the base read lock.
 */
package com.lorsalix.cleanmaster.Engine.Result;

import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Engine;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageGroup;

import java.util.Map;
import java.util.TreeMap;

public class ScanResult extends Result
{
    public long                             lCleanFileCount;
    public long                             lExpectCleanSize;
    public long                             lFileCount;
    public long                             lSize;

    /**
     * Sorted by the TreeMap's key order, so toString lists the groups in that order.
     */
    public TreeMap<Cmn.GARBAGE_TYPE, GarbageGroup>         listGarbageGroup    = new TreeMap<>();
    public TreeMap<String, Engine.GetGarbageInfoResult>       listTempGarbageInfo = new TreeMap<>();

    public ScanResult()
    {
        reset();
    }

    public ScanResult clone()
    {
        ScanResult res = new ScanResult();
        res.cloneFrom(this);
        return res;
    }

    /**
     * Rejects null and non-ScanResult sources with exceptions. putAll gives this object its own
     * maps, but the GarbageGroup and info values are the same objects as in the source.
     */
    public void cloneFrom(Result src)
    {
        if(src == null)
        {
            throw new NullPointerException("ScanResult cloneFrom parameter src is null");
        }

        if(!(src instanceof ScanResult))
        {
            throw new ClassCastException("ScanResult cloneFrom can't convert param to current class");
        }

        super.cloneFrom(src);
        ScanResult scanres = (ScanResult)src;
        listGarbageGroup.clear();
        listGarbageGroup.putAll(scanres.listGarbageGroup);
        listTempGarbageInfo.clear();
        listTempGarbageInfo.putAll(scanres.listTempGarbageInfo);
        lSize = scanres.lSize;
        lExpectCleanSize = scanres.lExpectCleanSize;
        lFileCount = scanres.lFileCount;
        lCleanFileCount = scanres.lCleanFileCount;
    }

    @Override
    public void reset()
    {
        super.reset();
        listGarbageGroup.clear();
        listTempGarbageInfo.clear();
        lSize = lExpectCleanSize = lFileCount = lCleanFileCount = 0;
    }

    @Override
    public String toString()
    {
        String                  str;

        try
        {
            rw.readLock().lock();
            str     = "\nScanResult:\n";
            str     += super.toString();
            str     += "Size=" + String.valueOf(lSize) + "\n";
            str     += "ExpectCleanSize=" + String.valueOf(lExpectCleanSize) + "\n";
            str     += "FileCount=" + String.valueOf(lFileCount) + "\n";
            str     += "CleanFileCount=" + String.valueOf(lCleanFileCount) + "\n";
            for(Map.Entry<Cmn.GARBAGE_TYPE,GarbageGroup> entry : listGarbageGroup.entrySet())
            {
                // Each group's text gets a tab after every newline, so "G\nA\n" is appended as
                // "G\n\tA\n\t". This nests a group's later lines under its first line.
                String s = entry.getValue().toString().replaceAll("\n", "\n\t");
                str += s;
            }
        } finally {
            rw.readLock().unlock();
        }

        return str;
    }
}
