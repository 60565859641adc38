/*
 * GarbageFile describes one file or folder found as junk: its paths, size, depth, icon and a
 * reference to the Garbage it belongs to. Construction and reset clear every field except g. clone
 * copies through cloneFrom, which shares the Drawable and the owner with the source rather than
 * creating new ones.
 */
package com.lorsalix.cleanmaster.Engine.Garbage;

import android.graphics.drawable.Drawable;

public class GarbageFile implements Cloneable
{
    public String           strAbsoluteUrl;         // 文件的绝对路径
    public String           strOriginAbsoluteUrl;   // 文件的原始绝对路径
    public boolean          bDir;                   // 是否是文件夹
    public long             lSize;                  // 文件的大小，如果是文件夹那么就是文件夹的大小
    public int              nDepth;                 // 文件的深度
    public Drawable         icon;                   // 文件图标

    public Garbage          g;                      // 这个文件所属的Garbage

    public GarbageFile()
    {
        strAbsoluteUrl = "";
        strOriginAbsoluteUrl = "";
        reset();
    }

    public GarbageFile clone()
    {
        GarbageFile file = new GarbageFile();
        file.cloneFrom(this);
        return file;
    }

    public void cloneFrom(GarbageFile src)
    {
        if(src == null)
            throw new NullPointerException("GarbageFile cloneFrom parameter src is null");

        g                       = src.g;
        strAbsoluteUrl          = src.strAbsoluteUrl;
        strOriginAbsoluteUrl    = src.strOriginAbsoluteUrl;
        bDir                    = src.bDir;
        lSize                   = src.lSize;
        nDepth                  = src.nDepth;

        // Only the reference is assigned, so both objects end up pointing at the same Drawable
        // instance.
        icon                    = src.icon;
    }

    /**
     * Leaves g untouched, so an entry that has been reset still points at its former owner.
     */
    public void reset()
    {
        strAbsoluteUrl = "";
        strOriginAbsoluteUrl = "";
        bDir = false;
        lSize = 0;
        nDepth = 0;
        icon = null;
    }

    public String toString()
    {
        String info = "";

        info += "\n";
        info += "GarbageFile:";
        info += "IsDir=" + String.valueOf(bDir) + " ";
        info += "Size=" + String.valueOf(lSize) + " ";
        // Only whether an icon is set is printed, and the path shown is strOriginAbsoluteUrl
        // rather than strAbsoluteUrl.
        info += "Icon=" + String.valueOf(icon != null) + " ";
        info += "Url=" + strOriginAbsoluteUrl + "\n";

        return info;
    }
}
