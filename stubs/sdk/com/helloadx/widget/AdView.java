// Stand-in for the HelloAdx ad SDK's ad view (the HelloAdx ad service can't be had here): a
// layout-inflated view in which HelloAdx.showAd shows an ad image with a close button.
package com.helloadx.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.helloadx.core.AdShowListener;
import com.helloadx.core.HelloAdx;


public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The stand-in's ads are still images: there is nothing to resume, pause, start or stop.
    public void resume() {
    }

    public void pause() {
    }

    public void start() {
    }

    public void stop() {
    }

    /** Called by HelloAdx.showAd: fetches the image, then shows it and reports to the listener. */
    public void show(final String adid, final String adextra, final String imgUrl, final String clickUrl, final AdShowListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread("HelloAdx.showAd") {
            @Override
            public void run() {
                final Bitmap img = HelloAdx.fetchImage(imgUrl);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (img == null) {
                            listener.onAdShowError(AdView.this, adid, adextra, HelloAdx.ERR_NO_AD, "ad image unavailable");
                        } else {
                            showImage(img, adid, adextra, clickUrl, listener);
                        }
                    }
                });
            }
        }.start();
    }

    private void showImage(Bitmap img, final String adid, final String adextra, final String clickUrl, final AdShowListener listener) {
        removeAllViews();
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK);
        image.setImageBitmap(img);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAllViews();
                listener.onAdClick(AdView.this, adid, adextra);
                if (!TextUtils.isEmpty(clickUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        });
        addView(image, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        TextView close = new TextView(getContext());
        close.setText("X");
        close.setContentDescription("Close");
        close.setTextSize(20);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0x99000000);
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAllViews();
                listener.onAdClose(AdView.this, adid, adextra);
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setVisibility(VISIBLE);
        listener.onAdShow(this, adid, adextra);
    }
}
