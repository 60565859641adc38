// Stand-in for the HelloAdx ad SDK's load listener (the HelloAdx ad service can't be had here).
package com.helloadx.core;

public interface AdLoadListener {
    void onAdLoaded(String adid, String jsonBuf, String adextra);

    void onAdLoadError(String adid, int errorCode, String errMsg);
}
