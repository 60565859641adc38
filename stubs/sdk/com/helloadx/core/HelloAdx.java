// Stand-in for the HelloAdx ad SDK (the HelloAdx ad service can't be had here).
// Answers as the network SDK would: no connection gives onAdLoadError. Otherwise the ad for a unit
// is the image "ad/<unit id>.png" on the app's server (base address: the app's "ServerUrl"
// setting); a unit with no image there has no ad. Loaded ads come in the SDK's JSON form.
package com.helloadx.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.helloadx.widget.AdView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HelloAdx {
    public static final int ERR_NETWORK = 1;
    public static final int ERR_NO_AD = 2;

    private static Context s_ctx;

    public static boolean initialize(Context ctx, String appKey) {
        s_ctx = ctx.getApplicationContext();
        return true;
    }

    public static void release() {
        s_ctx = null;
    }

    /** Returns whether the request was taken; the answer comes on the main thread. */
    public static boolean loadAd(final String adUnitId, boolean isNative, final AdLoadListener listener) {
        final Context ctx = s_ctx;
        if (ctx == null || listener == null) return false;

        new Thread("HelloAdx.loadAd") {
            @Override
            public void run() {
                int errorCode = 0;
                String errMsg = null;
                String json = null;
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                String base = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("ServerUrl", "http://localhost:48010/");
                if (info == null || !info.isConnected()) {
                    errorCode = ERR_NETWORK;
                    errMsg = "network unavailable";
                } else if (TextUtils.isEmpty(base)) {
                    errorCode = ERR_NO_AD;
                    errMsg = "no ad server";
                } else {
                    if (!base.endsWith("/")) base += "/";
                    String imgUrl = base + "ad/" + adUnitId + ".png";
                    Bitmap bmp = fetchImage(imgUrl);
                    if (bmp == null) {
                        errorCode = ERR_NO_AD;
                        errMsg = "no ad for " + adUnitId;
                    } else {
                        try {
                            JSONObject img = new JSONObject().put("u", imgUrl).put("i", 0).put("n", "image")
                                    .put("w", bmp.getWidth()).put("h", bmp.getHeight());
                            json = new JSONObject().put("c", 0).put("cat", 1)
                                    .put("cu", base + "ad/" + adUnitId + ".html")
                                    .put("mcs", new JSONArray().put(img)).toString();
                        } catch (Exception e) {
                            errorCode = ERR_NO_AD;
                            errMsg = e.toString();
                        }
                    }
                }

                final String jsonBuf = json;
                final int code = errorCode;
                final String msg = errMsg;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonBuf != null) {
                            listener.onAdLoaded(adUnitId, jsonBuf, jsonBuf);
                        } else {
                            listener.onAdLoadError(adUnitId, code, msg);
                        }
                    }
                });
            }
        }.start();
        return true;
    }

    /** Shows in the view the ad that loadAd delivered (its adextra); the answer comes on the main thread. */
    public static boolean showAd(AdView view, String adid, String adextra, AdShowListener listener) {
        if (view == null || listener == null || TextUtils.isEmpty(adextra)) return false;
        try {
            JSONObject json = new JSONObject(adextra);
            String imgUrl = json.getJSONArray("mcs").getJSONObject(0).getString("u");
            view.show(adid, adextra, imgUrl, json.optString("cu", ""), listener);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The image at the URL, or null when it can't be had. */
    public static Bitmap fetchImage(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
