/*
 * Shows a full-screen splash ad before the app moves on to its main screen or to a loading screen.
 * onCreate fetches the ad directly below Android M. From M on, it first checks three runtime
 * permissions and fetches only once all are granted; otherwise it sends the user to the app's
 * settings page. The SplashAD object reports back through the listener methods here: onADPresent
 * hides the placeholder, onADTick updates the skip label, and onADDismissed and onNoAD lead out of
 * the screen. onPause, onResume and next share the canJump flag, so the screen is only left while
 * the activity is in the foreground, and onDestroy clears pending handler posts.
 */
package com.lorsalix.cleanmaster.Act;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.Act.loading.ActLoading;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.adx.GDTSDK;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.lorsalix.cleanmaster.Engine.Cmn.isAdDebugLog;

public class GDTSplashActivity extends ActivityEx implements SplashADListener {

    private SplashAD splashAD;
    private ViewGroup container;
    private TextView skipView;
    /**
     * Format string with one %d, which onADTick fills with the whole seconds left.
     */
    private static final String SKIP_TEXT = "点击跳过 %d";
    /**
     * Read from the "fromActMain" extra. When true, both exit paths only finish this activity and
     * start no further screen.
     */
    private boolean fromActMain = false;
    /**
     * Stays false until the first onResume and is cleared again by every onPause. next() navigates
     * only when it is true and otherwise just sets it, so a dismissal that arrives while paused is
     * carried out on the next onResume.
     */
    public boolean canJump = false;

    private View splashHolder;          //广告展示前的占位层

    /**
     * Minimum time in milliseconds the splash stays up when no ad comes back; onNoAD waits out
     * whatever part of it has not yet passed since the fetch started.
     */
    private int minSplashTimeWhenNoAD = 2000;
    /**
     * Wall-clock time of the latest fetchSplashAD call; onNoAD measures elapsed time from it.
     */
    private long fetchSplashADTime = 0;
    /**
     * Main-looper handler that runs the delayed exit after onNoAD; onDestroy clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the launch only brought an existing task to the front, this instance finishes at
        // once, before any layout or ad work.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        findViews();

        fromActMain = getIntent().getBooleanExtra("fromActMain", false);

        // "need_logo" defaults to true, so the logo is hidden only when the caller passes false.
        if (!getIntent().getBooleanExtra("need_logo", true)) {  //不显示logo
            findViewById(R.id.app_logo).setVisibility(View.GONE);
        }
        // Runtime permissions exist only from M on; older versions fetch at once with a fetch
        // delay of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission();
        } else {
            fetchSplashAD(this, container, skipView, GDTSDK.APP_KEY, getPosId(), this, 0);
        }
    }

    private void findViews() {
        container = (ViewGroup) this.findViewById(R.id.splash_container);
        skipView = (TextView) findViewById(R.id.skip_view);
        splashHolder = findViewById(R.id.splash_holder);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        // Collects only the permissions not yet granted, so the request asks for just those.
        List<String> lackedPermission = new ArrayList<>();
        if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (lackedPermission.size() == 0) { // 权限都已经有了，那么直接调用SDK
            fetchSplashAD(this, container, skipView, GDTSDK.APP_KEY, getPosId(), this, 0);
        } else {
            // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDK，否则不要调用SDK。
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            // Request code 1024 is the value onRequestPermissionsResult checks before fetching the
            // ad.
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * Returns true for an empty array, since no entry is PERMISSION_DENIED.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code, or any denied permission, takes the else branch: a toast, the
        // app's details settings page, and finish, with no ad fetched.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            fetchSplashAD(this, container, skipView, GDTSDK.APP_KEY, getPosId(), this, 0);
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。",
                    Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }

    /**
     * 拉取开屏广告。
     *
     * @param activity      展示广告的activity
     * @param adContainer   展示广告的大容器
     * @param skipContainer 自定义的跳过按钮
     * @param appId         应用ID
     * @param posId         广告位ID
     * @param adListener    广告状态监听器
     * @param fetchDelay    拉取广告的超时时长
     */
    private void fetchSplashAD(Activity activity, ViewGroup adContainer, View skipContainer, String appId, String posId, SplashADListener adListener, int fetchDelay) {

        // The timestamp is taken before SplashAD is built, so onNoAD measures from the start of
        // the fetch.
        fetchSplashADTime = System.currentTimeMillis();

        // The same timestamp is also stored in the app settings under "lastScreenAdTimeScreen".
        AppMain.getInstance().getSetting().setLong("lastScreenAdTimeScreen", fetchSplashADTime);
        Log.d("lastScreenAdTimeScreen", String.format("lastScreenAdTimeScreen fetchSplashAD() startTime %d", fetchSplashADTime));

        // Building SplashAD starts the load; results come back through this activity's
        // SplashADListener methods.
        splashAD = new SplashAD(activity, adContainer, skipContainer, appId, posId, adListener, fetchDelay);

        if (isAdDebugLog) {
            Log.e(GDTSDK.TAG, "adContainter size = [w=" + adContainer.getWidth() + ":h=" + adContainer.getHeight() + "]");
            Log.e(GDTSDK.TAG, "skipContainer size = [w=" + skipContainer.getWidth() + ":h=" + skipContainer.getHeight() + "]");
            Log.e(GDTSDK.TAG, "ad:  fetchSplashAD()>> appId = " + appId + ", posId = " + posId);
        }
    }

    /**
     * The "pos_id" extra overrides the ad slot; a null or empty value falls back to
     * GDTSDK.ADID_OPEN.
     */
    private String getPosId() {
        String posId = getIntent().getStringExtra("pos_id");
        return TextUtils.isEmpty(posId) ? GDTSDK.ADID_OPEN : posId;
    }

    @Override
    public void onADPresent() {
        if (isAdDebugLog) Log.e(GDTSDK.TAG, "SplashADPresent");

        // Once the ad is on screen, the placeholder layer shown during loading is hidden.
        splashHolder.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onADClicked() {
        if (isAdDebugLog) Log.e(GDTSDK.TAG, "SplashADClicked");
    }

    /**
     * 倒计时回调，返回广告还将被展示的剩余时间。
     *
     * @param millisUntilFinished 剩余的毫秒数
     */
    @Override
    public void onADTick(long millisUntilFinished) {
        if (isAdDebugLog) Log.e(GDTSDK.TAG, "SplashADTick " + millisUntilFinished + "ms");

        // Rounds the milliseconds left to whole seconds, e.g. 3400 ms gives 3.4, which rounds to
        // 3, and 3500 ms gives 4. Locale.US keeps the digits ASCII.
        skipView.setText(String.format(Locale.US, SKIP_TEXT, Math.round(millisUntilFinished / 1000f)));
    }

    /**
     * 广告消失。
     */
    @Override
    public void onADDismissed() {
        if (isAdDebugLog) Log.e(GDTSDK.TAG, "SplashADDismissed");
        // Goes through next(), so if the activity is paused, leaving waits for onResume.
        next();
    }

    @Override
    public void onNoAD(AdError error) {
        if (isAdDebugLog)
            Log.e(GDTSDK.TAG, String.format("ad:: onNoAd(), eCode=%d, errorMsg=%s", error.getErrorCode(), error.getErrorMsg()));

        // With the 2000 ms minimum, a failure 500 ms after the fetch waits 1500 ms, while a
        // failure after 2500 ms runs at once with a delay of 0.
        long delta = System.currentTimeMillis() - fetchSplashADTime;
        long delayTime = (delta > minSplashTimeWhenNoAD) ? 0 : (minSplashTimeWhenNoAD - delta);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unlike next(), this path ignores canJump and opens ActLoading rather than
                // ActMain.
                finish();
                if (fromActMain){
                    return;
                }
                Intent intent = new Intent(GDTSplashActivity.this, ActLoading.class);
                intent.putExtra("fromAdScreen", true);
                startActivity(intent);

                overridePendingTransition(R.anim.re_in_alpha, R.anim.re_out_alpha);
            }
        }, delayTime);
    }

    @Override
    public void onPause() {
        if (isAdDebugLog) Log.e(GDTSDK.TAG, "ad:: onPause()");

        super.onPause();
        // Cleared so that a next() call made while paused only sets the flag instead of
        // navigating.
        canJump = false;
    }

    @Override
    protected void onResume() {
        if (isAdDebugLog) Log.e(GDTSDK.TAG, "ad:: onResume()");

        super.onResume();
        // canJump can be true here only if next() set it after the last onPause, which means the
        // ad ended while paused; navigation then happens now. On the first resume it is false and
        // is simply set.
        if (canJump) {
            next();
        }
        canJump = true;
    }

    @Override
    protected void onDestroy() {
        if (isAdDebugLog) Log.e(GDTSDK.TAG, "ad:: onDestroy()");

        super.onDestroy();
        // Drops any pending onNoAD runnable so it cannot finish the activity or start another
        // screen after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onADExposure() {
        if (isAdDebugLog) Log.e(GDTSDK.TAG, "SplashADExposure");
    }

    /**
     * Works in two steps: a call while canJump is false only sets it, and a call while it is true
     * finishes and opens ActMain with the "fromAdScreen" extra, unless fromActMain is set.
     */
    private void next() {
        if (isAdDebugLog) Log.e(GDTSDK.TAG, "ad:: next()");

        if (canJump) {
            finish();
            if (fromActMain) return;
            Intent intent = new Intent(this, ActMain.class);
            intent.putExtra("fromAdScreen", true);
            this.startActivity(intent);

            overridePendingTransition(R.anim.re_in_alpha, R.anim.re_out_alpha);
        } else {
            canJump = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key events are consumed, so these keys do not leave the splash.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
