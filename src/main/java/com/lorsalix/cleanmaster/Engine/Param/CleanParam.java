/*
 * CleanParam carries the inputs of a clean run: the ScanResult to act on and a thread count, with
 * method set to CLEAN by reset. check accepts it only when a result is set and the count is at
 * least one. clone copies both fields and shares the same ScanResult with the source.
 */
package com.lorsalix.cleanmaster.Engine.Param;

import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Result.ScanResult;

public class CleanParam extends Param implements Cloneable
{
    public int              nMultiThreadCount;

    public ScanResult       scanres;

    public CleanParam()
    {
        reset();
    }

    public boolean check()
    {
        // reset supplies a default of 4 threads, so a fresh instance still fails here until
        // scanres is assigned.
        if(scanres == null || nMultiThreadCount <= 0)
            return false;

        return true;
    }

    public CleanParam clone()
    {
        CleanParam param = new CleanParam();
        param.cloneFrom(this);
        return param;
    }

    public void cloneFrom(Param src)
    {
        if(src == null)
            throw new NullPointerException("CleanParam cloneFrom parameter src is null");

        if(!(src instanceof CleanParam))
            throw new ClassCastException("CleanParam cloneFrom can't convert parameter src to current class");

        CleanParam cparam   = (CleanParam)src;

        this.nMultiThreadCount  = cparam.nMultiThreadCount;

        this.scanres            = cparam.scanres;
    }

    public void reset()
    {
        method = Cmn.METHOD.CLEAN;
        nMultiThreadCount = 4;
        scanres = null;
    }

    public String toString()
    {
        String info = "";
        info += "\n";
        info += "CleanParam:\n";
        info += super.toString().replaceAll("\n", "\n\t");
        // String.valueOf prints "null" when no result is set instead of throwing.
        info += String.valueOf(scanres).replaceAll("\n", "\n\t");
        info += "MultiThreadCount=" + String.valueOf(nMultiThreadCount) + "\n";

        return info;
    }
}
