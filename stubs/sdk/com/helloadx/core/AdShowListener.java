// Stand-in for the HelloAdx ad SDK's show listener (the HelloAdx ad service can't be had here).
package com.helloadx.core;

import com.helloadx.widget.AdView;

public interface AdShowListener {
    void onAdShow(AdView view, String adid, String adextra);

    void onAdClick(AdView view, String adid, String adextra);

    void onAdAction(AdView view, String adid, String adextra);

    void onAdClose(AdView view, String adid, String adextra);

    void onAdShowError(AdView view, String adid, String adextra, int errorCode, String errMsg);
}
