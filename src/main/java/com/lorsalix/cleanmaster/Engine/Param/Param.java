/*
 * Param is the base of the engine's input models: subclasses supply validation, copying and
 * defaults, and the shared method field names the operation.
 */
package com.lorsalix.cleanmaster.Engine.Param;

import com.lorsalix.cleanmaster.Engine.Cmn;

/***************************************************************************************************
 * Param              : 输入参数模型最底层
 ***************************************************************************************************/
public abstract class Param implements Cloneable
{
    public Cmn.METHOD   method;

    public abstract boolean check();
    public abstract void cloneFrom(Param param);
    public abstract void reset();
    public String toString()
    {
        String info = "";
        // Throws if method is null; both ScanParam and CleanParam assign it in reset, which their
        // constructors call.
        info += "Type=" + method.toString() + "\n";
        return info;
    }
}
