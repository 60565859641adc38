// Stand-in for the Tencent GDT ad SDK's banner size (the GDT ad service can't be had here).
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
