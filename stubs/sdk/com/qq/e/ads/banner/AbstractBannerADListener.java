// Stand-in for the Tencent GDT ad SDK's banner listener (the GDT ad service can't be had here).
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {
    public abstract void onADReceiv();

    public abstract void onNoAD(AdError error);

    public void onADClicked() {
    }
}
