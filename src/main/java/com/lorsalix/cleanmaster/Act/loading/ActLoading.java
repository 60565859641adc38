/*
 * Runs the launch splash. It probes hardware on a background thread and reads GPU strings through
 * a temporary GL surface. After a one-second timer, or at once when opened from the ad screen, it
 * hands off to the guide or the main screen. Probe results feed the statistics counter and the GPU
 * strings go into Setting. Back and key-up events are swallowed while the splash is up, and
 * onDestroy waits for the probe thread.
 */
package com.lorsalix.cleanmaster.Act.loading;

import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.ActAppUninstall;
import com.lorsalix.cleanmaster.Act.ActDeviceInfo;
import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.Act.ActMoreFunction;
import com.lorsalix.cleanmaster.Act.junkClean.ActJunkClean;
import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfoHelper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ActLoading extends ActivityEx {

    /**
     * Milliseconds before next() runs. The value is also the timer's tick interval, and since
     * onTick does nothing, only onFinish matters.
     */
    private static final long DEFAULT_LOADING_DURATION = 1000;

    private ThreadEx mLoadingThd;
    private GLSurfaceView mGlSurfaceView;
    private RelativeLayout mRootLayout;

    private String mGpuModel;
    private String mGpuVendor;

    /**
     * Read from the launching intent. When true, the window is made fully transparent and the
     * timer is skipped.
     */
    private boolean fromAdScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 从后台被拉到前台时直接finish ActLoading
        {
            Intent intent = getIntent();
            int intentFlag = intent.getFlags();
            // A launch that only brings an existing task to the front finishes here. Returning
            // early skips the layout, the probes and the navigation, so no second set of them
            // starts.
            if ((intentFlag & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
                return;
            }
        }
        fromAdScreen = getIntent().getBooleanExtra("fromAdScreen",false);
        setContentView(R.layout.act_loading);
        if(fromAdScreen){
            // Alpha 0 hides the splash entirely, because next() follows straight away in this
            // case.
            getWindow().getDecorView().setAlpha(0f);
        }

        findView();

        // 初始化GPU的内容
        getGPUInfo();

        // 启一个线程来获取手机硬件信息
        mLoadingThd = new ThreadEx("ActLoadingThd") {
            @Override
            public void run() {
                DeviceInfoHelper.getScreenResolution(ActLoading.this);
                DeviceInfoHelper.getScreenSize(ActLoading.this);
                DeviceInfoHelper.getCameraMegaPixels(Camera.CameraInfo.CAMERA_FACING_BACK);
                DeviceInfoHelper.getCameraMegaPixels(Camera.CameraInfo.CAMERA_FACING_FRONT);
                DeviceInfoHelper.getStatusBarHeight(ActLoading.this);
                DeviceInfoHelper.getNavigationBarHeight(ActLoading.this);
                DeviceInfoHelper.getGpuMaxClockSpeed();
                DeviceInfoHelper.getBatteryFullCapacity(false);
                DeviceInfoHelper.getMaxCpuFreq();
                DeviceInfoHelper.getMinCpuFreq();
                DeviceInfoHelper.getCpuCoresNum();
                DeviceInfoHelper.getCpuManufacturer();
                DeviceInfoHelper.getTotalRam(false,false);
                DeviceInfoHelper.getDeviceSensors(ActLoading.this);
                // The results of the earlier calls are discarded; only this resolution feeds the
                // counter name. For example, a 1080x1920 screen counts
                // Device.Join.Screen.Resolution.1080x1920.
                int screenWidthHeight[] = DeviceInfoHelper.getScreenResolution(ActLoading.this);
                // 移动统计
                AppMain.getInstance().getStat().counter("Device.Join.Screen.Resolution."
                        +screenWidthHeight[0]+"x"+screenWidthHeight[1]);
            }
        };
        mLoadingThd.start();


        if(!fromAdScreen){
            // 启一个CountDownTimer，在其回调中执行下一步
            CountDownTimer countDownTimer = new CountDownTimer(DEFAULT_LOADING_DURATION, DEFAULT_LOADING_DURATION) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    next();
                }
            };
            countDownTimer.start();
        }else{
            // Here next() runs during onCreate itself, starting the next activity and finishing
            // this one immediately.
            next();
        }
    }

    /**
     * Empty override, so Back cannot leave the splash before next() does.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * After the first layout, this turns the website label 90 degrees about its centre and shifts
     * it by (w-h)/2 on both axes, which places the turned text in the top-right corner of its
     * unturned box. For example, w=300 and h=40 give 130, so the text spans x 260..300 and y
     * 0..300.
     */
    private void findView() {
        final TextView website = (TextView) findViewById(R.id.website);
        ViewTreeObserver vto = website.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call so the transform is applied once.
                // API 16 renamed the removal method, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    website.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    website.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int w = website.getWidth();
                int h = website.getHeight();
                float paddingX = (w - h) / 2f;
                website.setTranslationX(paddingX);
                website.setTranslationY(paddingX);
                website.setRotation(90f);
            }
        });
    }

    /**
     * The GLSurfaceView draws nothing; it is added so that a GL context gets created.
     * onSurfaceCreated runs on the GL thread and reads the renderer and vendor strings. It then
     * posts to the UI thread to remove the view and save the strings as GPUModel and GPUVendor. If
     * creating the view throws, the error is logged and neither setting is written.
     */
    private void getGPUInfo() {
        mRootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        try {
            mGlSurfaceView = new GLSurfaceView(ActLoading.this);
            mGlSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
                    mGpuModel = gl10.glGetString(GL10.GL_RENDERER);
                    mGpuVendor = gl10.glGetString(GL10.GL_VENDOR);
                    // The view must be removed on the UI thread; the two fields are set on the GL
                    // thread before this runnable is posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRootLayout.removeView(mGlSurfaceView);
                            Setting.getInstance().setString("GPUModel",mGpuModel);
                            Setting.getInstance().setString("GPUVendor",mGpuVendor);


                        }
                    });
                }

                @Override
                public void onSurfaceChanged(GL10 gl10, int i, int i1) {

                }

                @Override
                public void onDrawFrame(GL10 gl10) {
                }
            });
            mRootLayout.addView(mGlSurfaceView);
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
        }
    }

    /**
     * 跳转到下一个Activity
     */
    private void next() {
        Intent intent;
        String startAct = getIntent().getStringExtra("StartActivity");
        // FirstRunApp defaults to true, so a fresh install goes to ActGuidePager. Once the guide
        // clears the flag, ActMain is started and told whether the launch came from the ad screen.
        if (Setting.getInstance().getBoolean("FirstRunApp", true)) {
            intent = new Intent(this, ActGuidePager.class);
        } else {
            intent = new Intent(this, ActMain.class);
            intent.putExtra("fromAdScreen", fromAdScreen);
        }
        startActivity(intent);

        // An optional StartActivity extra opens a second screen on top of the one just started. It
        // must exactly match one of four names; any other value opens nothing extra.
        if (startAct != null) {
            if (startAct.compareTo("ActClean") == 0) {
                intent = new Intent(this, ActJunkClean.class);
                startActivity(intent);
            } else if (startAct.compareTo("ActUninstall") == 0) {
                intent = new Intent(this, ActAppUninstall.class);
                startActivity(intent);
            } else if (startAct.compareTo("ActDeviceInfo") == 0) {
                intent = new Intent(this, ActDeviceInfo.class);
                startActivity(intent);
            } else if (startAct.compareTo("ActMoreFunction") == 0) {
                intent = new Intent(this, ActMoreFunction.class);
                startActivity(intent);
            }
        }

        // Finishing takes the splash off the back stack, and the transition override applies the
        // alpha animations to this switch.
        finish();
        overridePendingTransition(R.anim.re_in_alpha, R.anim.re_out_alpha);
    }

    /**
     * Wraps a Notify in a message for m_h, which calls its onNotify when the message is dispatched
     * on the handler's thread.
     */
    private void sendNotify(ActCmn.Notify notify) {
        Message message = Message.obtain();
        message.obj = notify;
        m_h.sendMessage(message);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true reports every key-up as handled.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Waits for the probe thread to end before clearing the reference. If the wait is
        // interrupted, the exception is only logged and the field stays set.
        if (mLoadingThd != null) {
            try {
                mLoadingThd.join();
                mLoadingThd = null;
            } catch (InterruptedException e) {
                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            }
        }
    }

    /**
     * Created along with the activity, so this Handler binds to the looper of the thread that
     * constructs the activity.
     */
    private InternalHandler m_h = new InternalHandler();

    /**
     * A static nested class, so it holds no reference to the activity.
     */
    private static class InternalHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            // Default dispatch runs first. Then a Notify payload has its onNotify run on this
            // handler's thread; other payloads and null are ignored.
            super.dispatchMessage(msg);
            if (msg.obj != null) {
                if (ActCmn.Notify.class.isInstance(msg.obj)) {
                    ((ActCmn.Notify) msg.obj).onNotify();
                }
            }
        }
    }
}
