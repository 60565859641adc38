// Stand-in for the Tencent GDT ad SDK's banner view (the GDT ad service can't be had here).
// Answers as the network SDK would: no connection gives onNoAD; otherwise a plain placeholder
// banner is shown and onADReceiv reported.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    /** The stand-in never refreshes its banner, which is what 0 asks for. */
    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener adListener) {
        listener = adListener;
    }

    public void loadAD() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onNoAD(new AdError(1, "network unavailable"));
                }
            });
            return;
        }

        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setTextColor(Color.BLACK);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(0xFFF2B33D);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onADClicked();
            }
        });
        removeAllViews();
        addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * getResources().getDisplayMetrics().density));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onADReceiv();
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        removeAllViews();
    }
}
