/*
 * Shows a full-screen opening ad whose image URL and click-through URL come from the launching
 * intent, and closes it after a three-second countdown or when the countdown label is tapped. A
 * background thread downloads the bitmap and posts it to a main-looper Handler. That handler
 * displays the image and, when Cmn.isAdOpenNative is set, reports how long the ad took to appear,
 * measured from the intent's adShowMills timestamp. Image clicks and closes are each counted
 * twice, once in the app's stat counter and once through UmengStat. Back presses are ignored, so
 * the screen finishes itself only through the countdown or the skip label.
 */
package com.lorsalix.cleanmaster.Act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.adx.AdxSDK;
import com.lorsalix.cleanmaster.adx.HelloAdxUtil;
import com.lorsalix.cleanmaster.umeng.UmengStat;

public class ActAdxScreenNative extends ActivityEx {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_adx_screen_native);
        ActCmn.setSystemUIVisible(this,true,true);

        final String imgUrl = getIntent().getStringExtra("imgUrl");
        final String actionUrl = getIntent().getStringExtra("actionUrl");
        // If the extra is absent, the start time is taken as now, so the reported duration then
        // covers only the image download.
        final long showMills = getIntent().getLongExtra("adShowMills",System.currentTimeMillis());
        // Without an image URL there is nothing to show, so the activity finishes before any view,
        // thread or timer is set up.
        if(TextUtils.isEmpty(imgUrl)){
            finish();
            return;
        }

        final ImageView imageView = (ImageView) findViewById(R.id.img);
        // Bound to the main looper so the bitmap is set on the UI thread; message what 0 is the
        // only case acted on.
        Handler handler = new Handler(getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if(msg== null)return;
                switch (msg.what){
                    case 0:
                        Bitmap bitmap = (Bitmap) msg.obj;
                        imageView.setImageBitmap(bitmap);

                        if(Cmn.isAdOpenNative){
                            // The counter key embeds ADID_OPEN in its name, while the Umeng event
                            // passes null there and sends the ad id as an ADID entry in the value
                            // map instead.
                            AppMain.getInstance().getStat().counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.ShowAdDur,new String[]{AdxSDK.ADID_OPEN},AdxSDK.getAdSucDur(showMills, System.currentTimeMillis())));
                            UmengStat.onEvent(ActAdxScreenNative.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.ShowAdDur,null,AdxSDK.getAdSucDur(showMills, System.currentTimeMillis())),AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        new Thread("ad_img"){
            @Override
            public void run() {
                super.run();
                // The blocking download runs off the main thread; whatever getUrlImage returns is
                // posted as message 0.
                Bitmap bitmap = HelloAdxUtil.getUrlImage(imgUrl);
                Message message = Message.obtain();
                message.what = 0;
                message.obj = bitmap;
                handler.sendMessage(message);
            }
        }.start();

        final TextView timerView = (TextView) findViewById(R.id.timer);
        // A 3000 ms total with 1000 ms ticks drives both the visible countdown and the automatic
        // close.
        CountDownTimer timer = new CountDownTimer(3000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Dividing by 1000 and adding 1 rounds up to whole seconds: 2999 ms shows "3s",
                // 1999 ms shows "2s". The second line of the label is the skip prompt.
                timerView.setText(String.format("%ss\n跳过",String.valueOf(millisUntilFinished/1000+1)));
            }

            @Override
            public void onFinish() {
                // Timing out is recorded as OnClose, the same event as tapping skip.
                AppMain.getInstance().getStat().counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClose,new String[]{AdxSDK.ADID_OPEN}));
                UmengStat.onEvent(ActAdxScreenNative.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClose,null),AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));
                finish();
            }
        };

        timer.start();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStat().counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClick,new String[]{AdxSDK.ADID_OPEN}));
                UmengStat.onEvent(ActAdxScreenNative.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClick,null),AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));
                // Opening the link does not finish this activity, and the timer keeps running in
                // the meantime.
                Uri uri = Uri.parse(actionUrl);
                Intent it  = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(it);
            }
        });

        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first stops onFinish from firing later, which would record a second
                // OnClose and call finish again.
                timer.cancel();
                AppMain.getInstance().getStat().counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClose,new String[]{AdxSDK.ADID_OPEN}));
                UmengStat.onEvent(ActAdxScreenNative.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClose,null),AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));
                finish();
            }
        });
    }

    /**
     * The empty override swallows Back.
     */
    @Override
    public void onBackPressed() {
        //do nothing...
    }
}
