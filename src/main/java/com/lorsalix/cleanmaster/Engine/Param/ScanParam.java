/*
 * ScanParam holds the options for a scan run: a thread count, a quick-scan switch and one boolean
 * for each kind of junk or media file to include. The constructor calls reset, so each new
 * instance starts as a quick SCAN on 4 threads with every include switch on. check always returns
 * true, so any combination of options passes. clone copies each option through cloneFrom, and
 * toString prints one "Name=value" line per option after the header and the method.
 */
package com.lorsalix.cleanmaster.Engine.Param;

import com.lorsalix.cleanmaster.Engine.Cmn;

public class ScanParam extends Param implements Cloneable
{
    public int              nMultiThreadCount;          // 使用的多线程个数
    public boolean          bQuick;                     // 是不是快速扫描
    public boolean          bIncludeWhiteListTest;      // 当白名单命中时, 是否把对应的文件扫出
    public boolean          bIncludeSelfTempFile;       // 扫描应用自身的垃圾
    public boolean          bIncludeSystemTempDir;      // 扫描系统临时文件夹
    public boolean          bIncludeSystemCacheDir;     // 扫描系统缓存文件夹
    public boolean          bIncludeSystemThumbnail;    // 扫描系统缩略图
    public boolean          bIncludeAD;                 // 扫描广告垃圾
    public boolean          bIncludeCache;              // 扫描缓存垃圾
    public boolean          bIncludeNotInstalledAPKFile;// 扫描没有安装的apk文件
    public boolean          bIncludeInstalledAPKFile;   // 扫描已经安装了的apk文件
    public boolean          bIncludeUninstalledRemain;  // 扫描没有卸载完全的应用残留垃圾
    public boolean          bIncludeAppCache;           // 扫描应用自身的缓存
    public boolean          bIncludePicture;            // 扫描图片
    public boolean          bIncludeVideo;              // 扫描视频
    public boolean          bIncludeMusic;              // 扫描音频
    public boolean          bIncludeGif;                // 扫描Gif
    public boolean          bIncludeCompressed;         // 扫描压缩包
    public boolean          bIncludeDocument;           // 扫描文档
    public boolean          bIncludeBigFile;            // 扫描大文件

    public ScanParam()
    {
        reset();
    }

    /**
     * No option is validated here, nMultiThreadCount included, so a zero or negative count passes,
     * unlike in CleanParam.check.
     */
    public boolean check()
    {
        return true;
    }

    public ScanParam clone()
    {
        ScanParam param = new ScanParam();
        param.cloneFrom(this);
        return param;
    }

    public void cloneFrom(Param src)
    {
        // null instanceof is false, so without this test a null argument would fail below with the
        // ClassCastException message instead of a NullPointerException.
        if(src == null)
            throw new NullPointerException("ScanParam cloneFrom parameter src is null");

        // The explicit test lets a CleanParam or any other Param subclass fail with a message that
        // names ScanParam before any cast is tried.
        if(!(src instanceof ScanParam))
            throw new ClassCastException("ScanParam cloneFrom can't convert param to current class");

        ScanParam sparam    = (ScanParam)src;

        // Copies the thread count, the quick switch and each include switch; method is not copied,
        // so clone() keeps the SCAN value its constructor set.
        nMultiThreadCount       = sparam.nMultiThreadCount;
        bQuick                  = sparam.bQuick;
        bIncludeWhiteListTest   = sparam.bIncludeWhiteListTest;
        bIncludeSelfTempFile    = sparam.bIncludeSelfTempFile;
        bIncludeSystemTempDir   = sparam.bIncludeSystemTempDir;
        bIncludeSystemCacheDir  = sparam.bIncludeSystemCacheDir;
        bIncludeSystemThumbnail = sparam.bIncludeSystemThumbnail;
        bIncludeAD              = sparam.bIncludeAD;
        bIncludeCache           = sparam.bIncludeCache;
        bIncludeNotInstalledAPKFile = sparam.bIncludeNotInstalledAPKFile;
        bIncludeInstalledAPKFile= sparam.bIncludeInstalledAPKFile;
        bIncludeUninstalledRemain=sparam.bIncludeUninstalledRemain;
        bIncludeAppCache        = sparam.bIncludeAppCache;
        bIncludePicture         = sparam.bIncludePicture;
        bIncludeVideo           = sparam.bIncludeVideo;
        bIncludeMusic           = sparam.bIncludeMusic;
        bIncludeGif             = sparam.bIncludeGif;
        bIncludeCompressed      = sparam.bIncludeCompressed;
        bIncludeDocument        = sparam.bIncludeDocument;
        bIncludeBigFile         = sparam.bIncludeBigFile;
    }

    public void reset()
    {
        // Because method is assigned here and not only in the constructor, calling reset also sets
        // it back to SCAN after a caller has changed it.
        method = Cmn.METHOD.SCAN;
        // Same default thread count that CleanParam.reset uses.
        nMultiThreadCount       = 4;
        bQuick                  = true;

        // Every include switch defaults to true, so a default scan has every category switched on.
        bIncludeWhiteListTest   = true;
        bIncludeSelfTempFile    = true;
        bIncludeSystemTempDir   = true;
        bIncludeSystemCacheDir  = true;
        bIncludeSystemThumbnail = true;
        bIncludeAD              = true;
        bIncludeCache           = true;
        bIncludeNotInstalledAPKFile = true;
        bIncludeInstalledAPKFile= true;
        bIncludeUninstalledRemain=true;
        bIncludeAppCache        = true;
        bIncludePicture         = true;
        bIncludeVideo           = true;
        bIncludeMusic           = true;
        bIncludeGif             = true;
        bIncludeCompressed      = true;
        bIncludeDocument        = true;
        bIncludeBigFile         = true;
    }

    public String toString()
    {
        String info = "";
        info += "\n";
        info += "ScanParam:\n";
        // Param.toString gives "Type=SCAN\n", which the replacement turns into "Type=SCAN\n\t", so
        // the next line printed, "MultiThreadCount=4", starts with a tab.
        info += super.toString().replaceAll("\n", "\n\t");
        info += "MultiThreadCount=" + String.valueOf(nMultiThreadCount) + "\n";
        // Option lines follow the field declaration order, each ending in a newline; with defaults
        // the output reads MultiThreadCount=4, then true for Quick and for every include switch.
        info += "Quick=" + String.valueOf(bQuick) + "\n";
        info += "IncludeWhiteListTest=" + String.valueOf(bIncludeWhiteListTest) + "\n";
        info += "IncludeSelfTempFile=" + String.valueOf(bIncludeSelfTempFile) + "\n";
        info += "IncludeSystemTempDir=" + String.valueOf(bIncludeSystemTempDir) + "\n";
        info += "IncludeSystemCacheDir=" + String.valueOf(bIncludeSystemCacheDir) + "\n";
        info += "IncludeSystemThumbnail=" + String.valueOf(bIncludeSystemThumbnail) + "\n";
        info += "IncludeAD=" + String.valueOf(bIncludeAD) + "\n";
        info += "IncludeCache=" + String.valueOf(bIncludeCache) + "\n";
        info += "IncludeNotInstalledAPKFile=" + String.valueOf(bIncludeNotInstalledAPKFile) + "\n";
        info += "IncludeInstalledAPKFile=" + String.valueOf(bIncludeInstalledAPKFile) + "\n";
        info += "IncludeUninstalledRemain=" + String.valueOf(bIncludeUninstalledRemain) + "\n";
        info += "IncludeAppCache=" + String.valueOf(bIncludeAppCache) + "\n";
        info += "IncludePicture=" + String.valueOf(bIncludePicture) + "\n";
        info += "IncludeVideo=" + String.valueOf(bIncludeVideo) + "\n";
        info += "IncludeMusic=" + String.valueOf(bIncludeMusic) + "\n";
        info += "IncludeGif=" + String.valueOf(bIncludeGif) + "\n";
        info += "IncludeCompressed=" + String.valueOf(bIncludeCompressed) + "\n";
        info += "IncludeDocument=" + String.valueOf(bIncludeDocument) + "\n";
        info += "IncludeBigFile=" + String.valueOf(bIncludeBigFile) + "\n";
        return info;
    }
}
