/*
 * Runs the app's home screen: a slide-menu layout with a list of tool rows, three circular gauges
 * for storage, RAM and CPU temperature, a usage tip, and drawer entries for settings, about,
 * advice and update checks. Background work (ad image downloads, ad SDK loads, the gauge poller,
 * the feedback fetch) hands UI work back through sendNotify, whose Handler runs each ActCmn.Notify
 * on the main thread. On each resume the screen refreshes the gauges once with animation, starts
 * the poller, rebuilds the tip and may request a full-screen ad and a banner ad; onPause stops the
 * poller and clears everIn. A banner ad lives as a fifth row of MAdapter and is added or removed
 * by installing a new list adapter. An update broadcast, registered in init and unregistered in
 * onDestroy, opens an install dialog.
 */
package com.lorsalix.cleanmaster.Act;

import android.accounts.NetworkErrorException;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.Act.about.ActAboutUs;
import com.lorsalix.cleanmaster.Act.junkClean.ActHistoricalOccupancy;
import com.lorsalix.cleanmaster.Act.junkClean.ActJunkClean;
import com.lorsalix.cleanmaster.Act.settings.ActSettings;
import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AppMgr.AppMgr;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Engine;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.NetUtil;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.Stat.Stat;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfoHelper;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.UIProgressFLayout;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.UISlideMenuLayout;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICircleProgressBar;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIToggleMenuView;
import com.lorsalix.cleanmaster.adx.AdxSDK;
import com.lorsalix.cleanmaster.adx.Adxpand;
import com.lorsalix.cleanmaster.adx.GDTSDK;
import com.lorsalix.cleanmaster.adx.HelloAdxUtil;
import com.lorsalix.cleanmaster.umeng.UmengStat;
import com.helloadx.core.AdLoadListener;
import com.helloadx.core.AdShowListener;
import com.helloadx.core.HelloAdx;
import com.helloadx.widget.AdView;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the click listener for the menu button, the drawer entries, the float button and
 * the history row; onClick dispatches on the view id.
 */
public class ActMain extends ActivityEx implements View.OnClickListener {

    /**
     * Request code passed with every junk-clean launch, whether it comes from the list row, the
     * big gauge or the float button.
     */
    private static final int ACT_REQUEST_JUNK_CLEAN = 0;
    /**
     * Window in milliseconds for the second Back press: two presses within 1600 ms finish the
     * activity (see onKeyUp).
     */
    private static final int DEFAULT_KEY_UP_QUIT_DURATION = 1600;
    // Read by ActAdxScreen, which nothing starts.
    public static Adxpand.AdxpandContext screenAdCtx;
    public static Adxpand adxpand;



    /**
     * Runs the normal dispatch first, then calls the ActCmn.Notify if the message carries one;
     * this is how sendNotify turns an object into a callback on the handler's thread.
     */
    private static class InternalHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if( msg.obj != null && msg.obj instanceof ActCmn.Notify ) {
                ((ActCmn.Notify)msg.obj).onNotify();
            }
        }
    }
    /**
     * Built during field initialisation with the no-argument Handler constructor, so it is bound
     * to the looper of the thread that constructs the activity, the main thread; background
     * threads reach the views through it.
     */
    private final Handler m_h = new InternalHandler();
    /**
     * Wraps the notify in a pooled Message and queues it; the callback runs later, in order after
     * earlier messages, so callers must not expect it to have run when this returns.
     */
    private void sendNotify( ActCmn.Notify n ) {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }



    // UI Variables
    private UISlideMenuLayout   mUISlideMenuLayout      ;
    /**
     * Child 0 of the slide-menu layout; its width sets the banner width and its listView hosts the
     * action rows.
     */
    private View                mContentLayout          ;
    private View                mDrawerLayout           ;
    private ListView            mContentListV           ;

    /**
     * Set at the first global layout after onResume and cleared by onPause after it stops and
     * joins the thread.
     */
    private ProgressUpdateThread    mProgressUpdateThread   ;

    private AppUpdateBroadcastReceiver mUpdateReceiver      ;

    /**
     * Time of the first Back press in the current quit sequence; 0 before any press.
     */
    private long                    mLastKeyUPTime          ;
    private Toast                   mKeyUPToast             ;

    /**
     * Row labels of the plain list in display order; row i also takes icon i from
     * CONTENT_LIST_ACTIONS_ICONS.
     */
    private static final int[] CONTENT_LIST_ACTIONS = {
            R.string.content_list_action_junk_clean,
            R.string.content_list_action_uninstall_app,
            R.string.content_list_action_deviceinfo,
            R.string.content_list_action_more_function
    };

    /**
     * The same four rows plus a trailing -1, which MAdapter treats as its ad row (view type 0).
     */
    private static final int[] CONTENT_LIST_ACTIONS_ad = {
            R.string.content_list_action_junk_clean,
            R.string.content_list_action_uninstall_app,
            R.string.content_list_action_deviceinfo,
            R.string.content_list_action_more_function,
            -1
    };

    /**
     * Icons parallel to CONTENT_LIST_ACTIONS; getView picks this array or the _ad array by
     * comparing resList by reference.
     */
    private static final int[] CONTENT_LIST_ACTIONS_ICONS = {
            R.mipmap.ic_cleanup             ,
            R.mipmap.ic_uninstall           ,
            R.mipmap.ic_deviceinfo          ,
            R.mipmap.ic_more
    };
    /**
     * The -1 slot is never read as an icon because the ad row takes the other branch of getView.
     */
    private static final int[] CONTENT_LIST_ACTIONS_ICONS_ad = {
            R.mipmap.ic_cleanup             ,
            R.mipmap.ic_uninstall           ,
            R.mipmap.ic_deviceinfo          ,
            R.mipmap.ic_more                ,
            -1
    };

    /**
     * True until the first onPause, so the first resume of this activity requests both ad kinds
     * regardless of the stored intervals.
     */
    private boolean everIn = true;

    /**
     * Taken once when the activity object is built and used for the counters in the ad callbacks.
     */
    Stat stat = AppMain.getInstance().getStat();
    private AdView mAdView;
    private boolean fromAdScreen = false;

    /**
     * Banner height and width in pixels; 0 means no banner size is known yet. Written by the ad
     * callbacks, zeroed by setContentListAdapterAdx(null), and read by MAdapter to size the rows
     * and the ad image.
     */
    private float bannerVH = 0;
    private float bannerVW = 0;
    /**
     * List adapter for the home actions. It holds the activity only weakly and carries at most one
     * ad source, a parsed HelloAdx AdInfo or a GDT BannerView, depending on which constructor was
     * used.
     */
    public static class MAdapter extends BaseAdapter {
        class AdHolder{
            ImageView image;
            ImageView cancelButton;
        }
        class NorHolder{
            ImageView icon;
            TextView text;
        }

        /**
         * Starts as the plain four-row array; setResList switches to the five-row array when an ad
         * is present.
         */
        int[] resList = CONTENT_LIST_ACTIONS;

        /**
         * Native-ad variant: bannerView stays null, so the ad row in getView takes the image path.
         */
        protected MAdapter(ActMain activity, HelloAdxUtil.AdInfo info) {
            this.activityRef = new WeakReference<>(activity);
            adInfo = info;
            bannerView = null;

        }
        /**
         * GDT variant: adInfo is null, which also decides below that the ad row gets no row click
         * listener.
         */
        protected MAdapter(ActMain activity, BannerView bannerView) {
            this.activityRef = new WeakReference<>(activity);
            this.bannerView = bannerView;
            adInfo = null;
        }
        /**
         * Detaches the banner from its container, destroys it and drops the reference, then asks
         * the activity for a fresh adapter without an ad; reached from the row's cancel button and
         * from the banner's click callback.
         */
        private void setGdtBannerNone(ActMain activity) {
            if( bannerView != null ) {

                if( bannerView.getParent() != null && bannerView.getParent() instanceof ViewGroup )
                    ((ViewGroup)bannerView.getParent()).removeView(bannerView);

                bannerView.destroy();
                bannerView = null;
            }
            // Passing null makes setContentListAdapterGDT build a four-row adapter, which removes
            // the ad row.
            activity.setContentListAdapterGDT(null);
        }

        WeakReference<ActMain> activityRef;
        HelloAdxUtil.AdInfo adInfo;
        BannerView bannerView;

        @Override
        public int getCount() {
            return resList.length;
        }

        @Override
        public Object getItem(int i) {
            return resList[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The -1 sentinel maps to type 0 (ad row) and every label resource to type 1; with two
         * declared types the ListView only hands back a recycled view of the same type, so the tag
         * casts below match the layout.
         */
        @Override
        public int getItemViewType( int position ) {
            if( (int)getItem(position) == -1 ) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // The adapter can outlive the activity; returning null for a collected or destroyed
            // activity stops any inflation against it.
            final ActMain activity = activityRef.get();



            if (activity == null) {
                return null;
            }




            if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                if( activity.isDestroyed() || activity.isDestroyed() ) {
                    return null;
                }
            }

            // Recycled views keep their holder in the tag; new views are inflated from the layout
            // for their type and given a new holder.
            int type = getItemViewType(i);

            final NorHolder norHolder;
            final AdHolder adHolder;
            if( view == null ) {
                if( type == 1 ) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_content_list_action, viewGroup, false);
                    norHolder = new NorHolder();
                    norHolder.icon = (ImageView) view.findViewById(R.id.back);
                    norHolder.text = (TextView) view.findViewById(R.id.indexTxt);
                    view.setTag(norHolder);
                    adHolder = null;
                }else {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_content_list_action_ad, viewGroup, false);
                    adHolder = new AdHolder();

                    adHolder.image = (ImageView) view.findViewById(R.id.img);
                    adHolder.cancelButton = (ImageView) view.findViewById(R.id.cancel);
                    view.setTag(adHolder);
                    norHolder = null;
                }
            } else {
                if( type == 1 ) {
                    norHolder = (NorHolder) view.getTag();
                    adHolder = null;
                } else {
                    adHolder = (AdHolder) view.getTag();
                    norHolder = null;
                }
            }

            // For the ad row this is -1; it is still captured for the click listener further down.
            final int actionRes = (int) getItem(i);
            // Reference comparison: only the exact CONTENT_LIST_ACTIONS array selects the
            // four-icon table, any other array selects the five-entry table.
            final int[] CONTENT_LIST_ACTIONS_ICONS = this.resList == ActMain.CONTENT_LIST_ACTIONS ?
                    ActMain.CONTENT_LIST_ACTIONS_ICONS : ActMain.CONTENT_LIST_ACTIONS_ICONS_ad;

            if( type == 1 ) {
                if (actionRes == R.string.content_list_action_junk_clean) {
                    // Hours since the last clean: milliseconds divided by 1000 and then 3600,
                    // truncated. With no stored LastCleanTime the default is now, which gives 0
                    // and no badge.
                    long nThisTime = System.currentTimeMillis();
                    long diff = nThisTime - Setting.getInstance().getLong("LastCleanTime", nThisTime);
                    diff /= 1000;
                    diff /= 3600;
                    // Example: a clean 40 hours ago gives diff 40, so the icon is redrawn with a
                    // red dot; at exactly 36 hours it is not.
                    if (diff > 36) {                        // 36 hour to hint user that it's time to clean junk
                        Drawable backgroundDrawable = activity.getResources().getDrawable(CONTENT_LIST_ACTIONS_ICONS[i]);
                        if (backgroundDrawable != null) {
                            // The icon is drawn at its intrinsic size into a new bitmap so the dot
                            // can be painted over it; a zero-sized drawable makes createBitmap
                            // throw IllegalArgumentException, which is only logged, leaving the
                            // view's previous image in place.
                            Rect rect = new Rect(0, 0, backgroundDrawable.getIntrinsicWidth(), backgroundDrawable.getIntrinsicHeight());
                            backgroundDrawable.setBounds(rect);
                            try {
                                Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                ShapeDrawable point = new ShapeDrawable(new OvalShape());
                                // Dot diameter: 6 dp converted to pixels for this screen.
                                int width = ActCmn.dip2px(activity, 6);
                                // Places a width-by-width box in the top-right corner: left is
                                // right minus width, and bottom is top plus width because rect
                                // starts at 0. On a 96 px icon with an 18 px dot this is (78,0) to
                                // (96,18).
                                point.setBounds(rect.left + rect.width() - width, rect.top, rect.right, rect.bottom - rect.height() + width);
                                // SRC_IN keeps the oval's shape and paints it opaque red.
                                point.setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
                                backgroundDrawable.draw(canvas);
                                point.draw(canvas);
                                norHolder.icon.setImageBitmap(bitmap);
                            } catch (IllegalArgumentException e) {
                                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                            }
                        }
                    } else {
                        norHolder.icon.setImageDrawable(activity.getResources().getDrawable(CONTENT_LIST_ACTIONS_ICONS[i]));
                    }
                } else {
                    norHolder.icon.setImageDrawable(activity.getResources().getDrawable(CONTENT_LIST_ACTIONS_ICONS[i]));
                }
                norHolder.text.setText(activity.getResources().getString(actionRes));


                // Space for the action rows is the list height minus the banner height; with no
                // banner bannerVH is 0 and the whole height is used.
                float h = activity.mContentLayout.findViewById(R.id.listView).getHeight() - activity.bannerVH;

                // The ad row leaves the divisor only once a banner height is known. Example: a
                // 1000 px list with a 200 px banner and 5 items gives 800 / 4 = 200 px rows; with
                // no banner 1000 / 4 = 250 px.
                float count = getCount();
                if( activity.bannerVH > 0) {
                    count -= 1;
                }

                // The height is fixed at bind time from the list's current height, so it follows
                // the list only when rows are bound again.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (h / count)));

            } else {


                // The banner container is a sibling of the image inside the ad row layout; exactly
                // one of the two is shown, depending on the ad source.
                final FrameLayout bannerContainer = (FrameLayout) ((ViewGroup)adHolder.image.getParent()).findViewById( R.id.bannerContainer);

                // Native path: size the image to the known banner box, let cancel drop the ad, and
                // fetch the picture off the main thread.
                if( this.adInfo != null ) {
                    adHolder.image.setVisibility(View.VISIBLE);
                    bannerContainer.setVisibility(View.GONE);

                    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adHolder.image.getLayoutParams();
                    params.width = (int) activity.bannerVW;
                    params.height = (int) activity.bannerVH;
                    adHolder.image.setLayoutParams(params);

                    // Cancelling rebuilds the list with a null AdInfo, which also zeroes bannerVW
                    // and bannerVH.
                    adHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.setContentListAdapterAdx( null );
                        }
                    });

                    // Downloads only the first image URL; the bitmap comes back through sendNotify
                    // so the ImageView is touched on the main thread.
                    new Thread("ad_img") {
                        @Override
                        public void run() {
                            super.run();
                            final Bitmap r = HelloAdxUtil.getUrlImage(MAdapter.this.adInfo.imgs.get(0).strUrl);
                            activity.sendNotify(new ActCmn.Notify() {
                                // A null download removes the ad row altogether rather than
                                // leaving an empty image.
                                void setImg() {
                                    adHolder.image.setImageBitmap( r );
                                    if( null == r ) {
                                        activity.setContentListAdapterAdx( null );
                                    }
                                }
                                @Override
                                public void onNotify() {
                                    // When the banner box is not known yet, a one-shot layout
                                    // listener derives it from the content width and the image's
                                    // aspect ratio and applies the image again; setImg below still
                                    // runs at once with the current params.
                                    if( activity.bannerVH == 0 || activity.bannerVW == 0 ) {

                                        activity.mContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {

                                                // 移除观察者
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    activity.mContentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                } else {
                                                    activity.mContentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                }

                                                // Aspect ratio is width over height of the first
                                                // image, e.g. 640 x 100 gives 6.4; a 1080 px wide
                                                // content area then gives a 168.75 px banner height,
                                                // truncated to 168 in params.
                                                float ar = ((float) MAdapter.this.adInfo.imgs.get(0).nWidth) / MAdapter.this.adInfo.imgs.get(0).nHeight;
                                                activity.bannerVW = activity.mContentLayout.getWidth();
                                                activity.bannerVH = activity.bannerVW / ar;

                                                params.width = (int) activity.bannerVW;
                                                params.height = (int) activity.bannerVH;
                                                adHolder.image.setLayoutParams(params);
                                                setImg();
                                            }
                                        });
                                    }
                                    setImg();
                                }
                            });

                        }
                    }.start();
                } else if( bannerView != null ) {
                    adHolder.image.setVisibility(View.GONE);
                    bannerContainer.setVisibility(View.VISIBLE);

                    // A BannerView can have only one parent, so it is detached from any earlier
                    // row or container before being added here.
                    if( bannerView.getParent() != null && bannerView.getParent() instanceof ViewGroup )
                        ((ViewGroup)bannerView.getParent()).removeView(bannerView);

                    bannerContainer.addView(bannerView);

                    // Cancel destroys the banner and restores the list without an ad.
                    adHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MAdapter.this.setGdtBannerNone(activity);
                        }
                    });
                }

            }



            // 以下为添加点击事件
            if (this.adInfo != null
                    || this.adInfo == null && (int)getItem(i) != -1) {
            } else{
                // Only the GDT ad row gets here (no AdInfo and the item is the -1 sentinel), so it
                // keeps the banner's own click handling instead of a row listener.
                return view;
            }

            // Each tap first cancels the gauge animators, then opens the screen tied to the row's
            // label; the native ad row has label -1 and reaches default, so a tap on it only stops
            // the animators.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    activity.stopProgressAnimator();
                    Intent intent;
                    switch (actionRes) {
                        case R.string.content_list_action_junk_clean: {
                            AppMain.getInstance().getStat().counter("UI.Click.ActMain.Clean");
                            intent = new Intent(activity, ActJunkClean.class);
                            // Junk clean alone is started for a result with ACT_REQUEST_JUNK_CLEAN
                            // and returns here; the other cases break to the shared startActivity.
                            activity.startActivityForResult(intent, ACT_REQUEST_JUNK_CLEAN);
                        }   return;
                        case R.string.content_list_action_more_function:
                            AppMain.getInstance().getStat().counter("UI.Click.ActMain.MoreFunction");
                            intent = new Intent(activity, ActMoreFunction.class);
                            break;
                        case R.string.content_list_action_uninstall_app:
                            AppMain.getInstance().getStat().counter("UI.Click.ActMain.Uninstall");
                            intent = new Intent(activity, ActAppUninstall.class);
                            break;
                        case R.string.content_list_action_deviceinfo:
                            AppMain.getInstance().getStat().counter("UI.Click.ActMain.DeviceInfo");
                            intent = new Intent(activity, ActDeviceInfo.class);
                            break;
                        default:
                            return;
                    }
                    activity.startActivity(intent);
                }
            });

            return view;
        }


        /**
         * Swapping the array changes the count and the view types together; notifyDataSetChanged
         * makes an attached ListView bind its rows again.
         */
        public void setResList(int[] resList) {
            this.resList = resList;
            notifyDataSetChanged();
        }
    }


    /**
     * Full-screen ad gate: true on the first resume (everIn) or once more than
     * Cmn.AD_min_interval_screen ms have passed since lastScreenAdTimeScreen; an unset timestamp
     * reads as 0 and always passes.
     */
    private boolean shouldReqAdScreen() {
        long nLastScreenAdTime = AppMain.getInstance().getSetting().getLong("lastScreenAdTimeScreen",  0);
        long nTimeDif   = System.currentTimeMillis() - nLastScreenAdTime;
        boolean isShow = nTimeDif > Cmn.AD_min_interval_screen;
        Log.d("lastScreenAdTimeScreen", String.format("lastScreenAdTimeScreen shouldReqAdScreen() TimeDiffer %d", (System.currentTimeMillis() - AppMain.getInstance().getSetting().getLong("lastScreenAdTimeScreen", 0))));
        if( everIn || isShow) {
            return true;
        }
        return false;
    }


    /**
     * Banner gate with the same rule, keyed on lastScreenAdTimeBanner, which is written when a
     * banner is received rather than when it is requested.
     */
    private boolean shouldReqAdBanner() {
        long nLastScreenAdTime = AppMain.getInstance().getSetting().getLong("lastScreenAdTimeBanner",  0);
        long nTimeDif   = System.currentTimeMillis() - nLastScreenAdTime;
        boolean isShow = nTimeDif > Cmn.AD_min_interval_banner;
        if( everIn || isShow) {
            return true;
        }
        return false;
    }

    /**
     * Timestamps used only to compute load and show durations for the stats; 0 until the first
     * request.
     */
    private long bannerAdLoadMills  = 0; // 请求广告startTime
    private long bannerAdShowMills  = 0;
    private long screenAdLoadMills  = 0; // 请求广告startTime
    private long screenAdShowMills  = 0;

    /**
     * Turns the update broadcast into a dialog; showUpdateConfirm is posted to the handler so the
     * dialog is built on the main thread with the intent's extras.
     */
    private class AppUpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Registered with a permission in checkAppUpdate, so only senders holding that
            // permission reach this method.
            if( intent.getAction().equals("com.lorsalix.cleanmaster.UPDATE_APP_ACTION") ) {
                Log.e("CleanMaster.Exception", ">>>>>>>>>>>>>>>>>>>>Receive update broadcast.");
                sendNotify(new ActCmn.Notify() {
                    @Override
                    public void onNotify() {
                        showUpdateConfirm(intent);
                    }
                });
            }
        }
    }

    /**
     * Picks an ad network for the full-screen slot and for the banner slot, using the two weights
     * and a counter per slot that every request increments.
     */
    private void reqAd() {
        // NetUtil returns -1 when there is no network, and then nothing is requested.
        int nNetWorkType = NetUtil.getNetWorkState(this);
        if( nNetWorkType == -1 ) {
            return;
        }

        // Both weights at zero turns ads off entirely.
        if( AdxSDK.weight == 0 && GDTSDK.weight == 0 ) {
            return;
        }
        // The do/while(false) body runs once; the break after the banner branch only leaves that
        // block.
        do {
            // With one weight at zero the other network is used; the Adx side additionally
            // requires isAdxSdkOk, so with a zero GDT weight and the SDK not ready nothing is
            // requested.
            if( shouldReqAdScreen() ) {

                if ( AdxSDK.weight == 0) {
                    requestScreenAdGdt();
                } else {
                    if( GDTSDK.weight == 0 ) {
                        if (AppMain.getInstance().isAdxSdkOk) {
                            requestScreenAdAdx();
                        }
                    } else {

                        // Weighted rotation: r steps through 0 to total-1 as the counter grows.
                        // Example: GDT weight 3 and Adx weight 1 give r 0, 1, 2 for GDT and 3 for
                        // Adx, so three of every four requests go to GDT.
                        int totalWeight = AdxSDK.weight + GDTSDK.weight;
                        int r = Cmn.AD_APP_SEAT_SCREEN_COUNT % totalWeight;
                        if( AdxSDK.weight != GDTSDK.weight ) {
                            if (r < GDTSDK.weight) {
                                requestScreenAdGdt();
                            }else {
                                if (AppMain.getInstance().isAdxSdkOk) {
                                    requestScreenAdAdx();
                                } else{
                                    requestScreenAdGdt();
                                }
                            }
                        } else {
                            // Equal weights alternate on the parity of r: even goes to GDT, odd to
                            // Adx. Whenever Adx is chosen but isAdxSdkOk is false, GDT is used
                            // instead.
                            if( r % 2 == 0) {
                                requestScreenAdGdt();
                            }else {
                                if (AppMain.getInstance().isAdxSdkOk) {
                                    requestScreenAdAdx();
                                } else{
                                    requestScreenAdGdt();
                                }
                            }
                        }
                    }
                }

            }

            // Banner choice mirrors the full-screen logic with its own counter: r at or above the
            // GDT weight picks Adx, the same split as above, and odd r picks Adx when the weights
            // are equal.
            if( shouldReqAdBanner() ) {
                if ( AdxSDK.weight == 0) {
                    requestBannerAdGdt();
                } else {
                    if( GDTSDK.weight == 0 ) {
                        if (AppMain.getInstance().isAdxSdkOk) {
                            requestBannerAdAdx();
                        }
                    } else {
                        int totalWeight = AdxSDK.weight + GDTSDK.weight;
                        int r = Cmn.AD_APP_SEAT_BANNER_COUNT % totalWeight;
                        if( AdxSDK.weight != GDTSDK.weight ) {
                            if (r >= GDTSDK.weight) {
                                if (AppMain.getInstance().isAdxSdkOk) {
                                    requestBannerAdAdx();
                                } else{
                                    requestBannerAdGdt();
                                }
                            }else {
                                requestBannerAdGdt();
                            }
                        } else {
                            if( r % 2 != 0) {
                                if (AppMain.getInstance().isAdxSdkOk) {
                                    requestBannerAdAdx();
                                } else{
                                    requestBannerAdGdt();
                                }
                            }else {
                                requestBannerAdGdt();
                            }
                        }
                    }
                }
                break;
            }
        }while (false);
    }

    /**
     * Rebuilds the list for a native banner (non-null) or for no ad (null); null also clears the
     * banner box so the rows go back to an even split.
     */
    private void setContentListAdapterAdx(HelloAdxUtil.AdInfo adInfo) {

        if( adInfo == null ) {
            bannerVH = 0;
            bannerVW = 0;
        }

        final ListView listView = (ListView) mContentLayout.findViewById( R.id.listView );
        // A new adapter is made on every call instead of updating the old one, so any previous ad
        // source goes with the old adapter.
        final MAdapter adapter = new MAdapter(this, adInfo);
        // setAdapter is posted to the list's queue and runs after this method returns; setResList
        // below therefore acts on the adapter before it is attached.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
            }
        });

        adapter.setResList( adInfo != null  ? CONTENT_LIST_ACTIONS_ad : CONTENT_LIST_ACTIONS );
        listView.onWindowFocusChanged(true);
    }
    /**
     * Same rebuild for a GDT banner; unlike the Adx variant it leaves bannerVW and bannerVH as
     * they are.
     */
    private void setContentListAdapterGDT(BannerView bannerView) {
        final ListView listView = (ListView) mContentLayout.findViewById( R.id.listView );
        final MAdapter adapter = new MAdapter(this, bannerView);

        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
            }
        });

        adapter.setResList( bannerView  != null  ? CONTENT_LIST_ACTIONS_ad : CONTENT_LIST_ACTIONS );
        listView.onWindowFocusChanged(true);
    }
    private void requestBannerAdAdx() {

        // The counter is raised before loading so the next reqAd rotation already accounts for
        // this request.
        Cmn.AD_APP_SEAT_BANNER_COUNT++;
        new Thread("bannerAd") {
            public void run() {
                super.run();
                // loadAd is called on a worker thread; its boolean result is recorded below as OK
                // or Fail under LoadAdAct.
                boolean bReqRet = HelloAdx.loadAd(AdxSDK.ADID_BANNER, true, new AdLoadListener() {


                    // Sizes the banner from the content width and aspect ratio, installs it as the
                    // list's ad row, stores the banner time that shouldReqAdBanner reads, and
                    // records load and duration stats.
                    void showBannerAd(final float ar, final HelloAdxUtil.AdInfo adInfo ) {
                        bannerVW = mContentLayout.getWidth() ;
                        // Example: ar 6.4 with a 1080 px content width gives a 168.75 px banner
                        // height.
                        bannerVH = bannerVW / ar;

                        setContentListAdapterAdx(adInfo);

                        AppMain.getInstance().getSetting().setLong("lastScreenAdTimeBanner", System.currentTimeMillis());

                        stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoaded, new String[]{AdxSDK.ADID_BANNER} ) );
                        UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoaded, null), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_BANNER)));
                        bannerAdShowMills = System.currentTimeMillis();
                        stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.LoadAdDur, new String[]{AdxSDK.ADID_BANNER}, AdxSDK.getAdSucDur( bannerAdLoadMills, System.currentTimeMillis() ) ) );
                        UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.LoadAdDur, null, AdxSDK.getAdSucDur( bannerAdLoadMills, System.currentTimeMillis() )),  AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_BANNER)));
                    }

                    // A failed load resets the list to the layout without an ad and reports the
                    // error code and message plus a timing suffix built from bannerAdLoadMills.
                    @Override
                    public void onAdLoadError(String adid, int errorCode, String errMsg ) {
                        setContentListAdapterAdx(null);
                        long nNowTime = System.currentTimeMillis();
                        String extraErrMsg = AdxSDK.getAdLoadExtraErrMsg(bannerAdLoadMills, nNowTime);

                        stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoadError, new String[]{String.valueOf(errorCode), errMsg + extraErrMsg, adid} ) );
                        UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoadError, null), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, adid), new Pair<String, String>(AdxSDK.AdxUmengKey.ErrMsg.name, errMsg + extraErrMsg), new Pair<String, String>(AdxSDK.AdxUmengKey.VersionCode.name, String.valueOf(errorCode))));
                    }

                    @Override
                    public void onAdLoaded(String adid, String jsonBuf, final String adextra) {

                        // A null parse result counts as a failed native load and leaves the list
                        // without an ad.
                        final HelloAdxUtil.AdInfo adInfo = HelloAdxUtil.parseAdInfo(jsonBuf);

                        if( adInfo == null ) {
                            stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoaded, new String[]{AdxSDK.ADID_BANNER}, AdxSDK.AdxLoadPlat.Native, AdxSDK.AdxResult.Fail ) );
                            UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoaded, null, AdxSDK.AdxLoadPlat.Native, AdxSDK.AdxResult.Fail), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_BANNER)));
                            setContentListAdapterAdx(null);
                            return ;
                        }

                        // Only the first image is used; its width over height sets the banner's
                        // shape.
                        final float ar = ((float)adInfo.imgs.get(0).nWidth)/adInfo.imgs.get(0).nHeight;

                        // If the content area is already measured the banner is shown at once;
                        // otherwise a one-shot global layout listener waits for real dimensions,
                        // since a 0 width would give a 0 px banner.
                        if(mContentLayout.getWidth() != 0 && mContentLayout.getHeight() != 0 ) {
                            showBannerAd(ar, adInfo);
                            return ;
                        }

                        mContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                // 移除观察者
                                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    mContentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    mContentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                showBannerAd(ar, adInfo);
                            }
                        });

                    }
                });
                stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.LoadAdAct, new String[]{AdxSDK.ADID_BANNER}, AdxSDK.AdxLoadPlat.Native, bReqRet ? AdxSDK.AdxResult.OK : AdxSDK.AdxResult.Fail ) );
                UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.LoadAdAct, null, AdxSDK.AdxLoadPlat.Native, bReqRet ? AdxSDK.AdxResult.OK : AdxSDK.AdxResult.Fail), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_BANNER)));
                // Start time for the LoadAdDur and load-error timing of the banner.
                bannerAdLoadMills = System.currentTimeMillis();
            }
        }.start();
    }
    /**
     * Full-screen Adx ad: in native mode the picture is shown by ActAdxScreenNative, otherwise the
     * SDK renders into mAdView on the main thread.
     */
    private void requestScreenAdAdx() {

        Cmn.AD_APP_SEAT_SCREEN_COUNT++;
        new Thread("screenAd") {
            public void run() {
                super.run();
                // Cmn.isAdOpenNative is passed to the SDK and also selects which display path
                // below is taken.
                boolean bReqRet = HelloAdx.loadAd(AdxSDK.ADID_OPEN, Cmn.isAdOpenNative, new AdLoadListener() {
                    @Override
                    public void onAdLoaded(String adid, String jsonBuf, final String adextra) {


                        HelloAdxUtil.AdInfo adInfo = HelloAdxUtil.parseAdInfo(jsonBuf);
                        // Native path: system UI is restored first, and an AdInfo that is null or
                        // has no images is counted as a failed load and skipped.
                        if( Cmn.isAdOpenNative ) {
                            ActCmn.setSystemUIVisible(ActMain.this, true, true);
                            if (adInfo == null || adInfo.imgs.size() == 0) {
                                stat.counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoaded, new String[]{AdxSDK.ADID_OPEN}, Cmn.isAdOpenNative ? AdxSDK.AdxLoadPlat.Native : AdxSDK.AdxLoadPlat.NotNative, AdxSDK.AdxResult.Fail));
                                UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoaded, null, Cmn.isAdOpenNative ? AdxSDK.AdxLoadPlat.Native : AdxSDK.AdxLoadPlat.NotNative, AdxSDK.AdxResult.Fail), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));

                                return;
                            }

                            // The extras hand the image URL, the click URL and the last show time
                            // to the ad screen; overridePendingTransition(0, 0) turns off the
                            // switch animation.
                            Intent i = new Intent(ActMain.this, ActAdxScreenNative.class);
                            i.putExtra("imgUrl", adInfo.imgs.get(0).strUrl);
                            i.putExtra("actionUrl", adInfo.strClickActionURL);
                            i.putExtra("adShowMills", screenAdShowMills);
                            ActMain.this.startActivity(i);
                            ActMain.this.overridePendingTransition(0, 0);

                            stat.counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.Show, new String[]{AdxSDK.ADID_OPEN}, AdxSDK.AdxResult.OK));
                            UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.Show, null, AdxSDK.AdxResult.OK), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));

                            screenAdShowMills = System.currentTimeMillis();
                        } else {
                            // showAd works on mAdView, so it is posted to the handler's thread.
                            sendNotify(new ActCmn.Notify() {
                                @Override
                                public void onNotify() {
                                    // Action, close, click and show-error all hide mAdView and
                                    // restore system UI; only onAdShow hides the system UI.
                                    boolean bRet = HelloAdx.showAd(mAdView, AdxSDK.ADID_OPEN, adextra, new AdShowListener() {

                                        @Override
                                        public void onAdAction(AdView view, String adid, String adextra) {
                                            stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.OnAction, new String[]{adid} ) );
                                            UmengStat.onEvent(ActMain.this,  AdxSDK.getStatKey(AdxSDK.AdxStatType.OnAction, null ), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, adid )));
                                            mAdView.setVisibility(View.GONE);
                                            ActCmn.setSystemUIVisible( ActMain.this, true, true );
                                        }

                                        @Override
                                        public void onAdClose(AdView view, String adid, String adextra) {
                                            stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClose, new String[]{adid} ) );
                                            UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClose, null), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, adid )));
                                            mAdView.setVisibility(View.GONE);
                                            ActCmn.setSystemUIVisible( ActMain.this, true, true );
                                        }

                                        @Override
                                        public void onAdShow(AdView view, String adid, String adextra) {
                                            stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.OnShow, new String[]{adid}) );
                                            stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.ShowAdDur, new String[]{adid}, AdxSDK.getAdSucDur( screenAdShowMills, System.currentTimeMillis())) );
                                            UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.ShowAdDur, null, AdxSDK.getAdSucDur( screenAdShowMills, System.currentTimeMillis() ) ),AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, adid  )));
                                            UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnShow, null), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, adid)));

                                            // While the ad is shown the system bars are hidden and
                                            // the view is stretched to the full screen resolution.
                                            ActCmn.setSystemUIVisible( ActMain.this, false, false );

                                            ViewGroup.LayoutParams lp = view.getLayoutParams();
                                            int resolution[] = DeviceInfoHelper.getScreenResolution(ActMain.this);
                                            lp.width = resolution[0];
                                            lp.height = resolution[1];
                                            mAdView.setLayoutParams(lp);
                                        }

                                        // The error suffix includes both the time since the show
                                        // started and the time since the load started.
                                        @Override
                                        public void onAdShowError(AdView view, String adid, String adextra, int errorCode, String errMsg) {
                                            long nNowTime = System.currentTimeMillis();
                                            String extra = AdxSDK.getAdShowExtraErrMsg( screenAdShowMills, nNowTime, screenAdLoadMills, nNowTime );


                                            stat.counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.OnShowError, new String[]{String.valueOf(errorCode), errMsg + extra, adid}));
                                            UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnShowError, null), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, adid), new Pair<String, String>(AdxSDK.AdxUmengKey.ErrMsg.name, errMsg + extra), new Pair<String, String>(AdxSDK.AdxUmengKey.VersionCode.name, String.valueOf(errorCode))));

                                            mAdView.setVisibility(View.GONE);
                                            ActCmn.setSystemUIVisible(ActMain.this, true, true);
                                        }

                                        @Override
                                        public void onAdClick(AdView view, String adid, String adextra) {
                                            stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClick, new String[]{adid} ) );
                                            UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnClick, null), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, adid )));
                                            mAdView.setVisibility(View.GONE);
                                            ActCmn.setSystemUIVisible( ActMain.this, true, true );
                                        }

                                    } );

                                    stat.counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.Show, new String[]{AdxSDK.ADID_OPEN}, bRet ? AdxSDK.AdxResult.OK : AdxSDK.AdxResult.Fail));
                                    UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.Show, null, bRet ? AdxSDK.AdxResult.OK : AdxSDK.AdxResult.Fail), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));

                                    screenAdShowMills = System.currentTimeMillis();

                                    // If showAd refuses, the hidden system UI state is undone at
                                    // once.
                                    if (!bRet) {
                                        ActCmn.setSystemUIVisible(ActMain.this, true, true);
                                    }
                                }
                            });
                        }
                        // Reached for a usable native ad and for every non-native load; the empty
                        // native case returned before this point.
                        stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoaded, new String[]{AdxSDK.ADID_OPEN} ) );
                        stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.LoadAdDur, new String[]{AdxSDK.ADID_OPEN}, AdxSDK.getAdSucDur(screenAdLoadMills, System.currentTimeMillis()) ) );
                        UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoaded, null), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));
                        UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.LoadAdDur, null, AdxSDK.getAdSucDur(screenAdLoadMills, System.currentTimeMillis())),  AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));
                    }

                    // A load failure hides the ad view and restores system UI.
                    @Override
                    public void onAdLoadError(String adid, int errorCode, String errMsg ) {
                        long nNowTime = System.currentTimeMillis();
                        String extraErrMsg = AdxSDK.getAdLoadExtraErrMsg(screenAdLoadMills, nNowTime);

                        stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoadError, new String[]{String.valueOf(errorCode), errMsg + extraErrMsg, adid} ) );
                        UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.OnLoadError, null), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, adid), new Pair<String, String>(AdxSDK.AdxUmengKey.ErrMsg.name, errMsg + extraErrMsg), new Pair<String, String>(AdxSDK.AdxUmengKey.VersionCode.name, String.valueOf(errorCode))));

                        mAdView.setVisibility(View.GONE);
                        ActCmn.setSystemUIVisible(ActMain.this, true, true);
                    }
                });
                stat.counter( AdxSDK.getStatKey(AdxSDK.AdxStatType.LoadAdAct, new String[]{AdxSDK.ADID_OPEN}, Cmn.isAdOpenNative ? AdxSDK.AdxLoadPlat.Native : AdxSDK.AdxLoadPlat.NotNative, bReqRet ? AdxSDK.AdxResult.OK : AdxSDK.AdxResult.Fail ) );
                UmengStat.onEvent(ActMain.this, AdxSDK.getStatKey(AdxSDK.AdxStatType.LoadAdAct, null, Cmn.isAdOpenNative ? AdxSDK.AdxLoadPlat.Native : AdxSDK.AdxLoadPlat.NotNative, bReqRet ? AdxSDK.AdxResult.OK : AdxSDK.AdxResult.Fail), AdxSDK.getUmengVMap(new Pair<String, String>(AdxSDK.AdxUmengKey.ADID.name, AdxSDK.ADID_OPEN)));
                // This time is both the start for duration stats and the stored
                // lastScreenAdTimeScreen, so the full-screen interval counts from the request, not
                // from the display.
                screenAdLoadMills = System.currentTimeMillis(); // 请求广告startTime
                AppMain.getInstance().getSetting().setLong("lastScreenAdTimeScreen", screenAdLoadMills);
                Log.d("lastScreenAdTimeScreen", String.format("lastScreenAdTimeScreen requestScreenAdAdx() StartTime %d", screenAdLoadMills));

                // When loadAd reports false, system UI is restored.
                if (!bReqRet) {
                    ActCmn.setSystemUIVisible(ActMain.this, true, true);
                }
            }
        }.start();
    }
    /**
     * GDT full-screen ads are handed to GDTSplashActivity with the extra fromActMain set to true;
     * system UI is restored before the switch.
     */
    private void requestScreenAdGdt() {

        ++Cmn.AD_APP_SEAT_SCREEN_COUNT;
        ActCmn.setSystemUIVisible( ActMain.this, true, true );
        Intent intent = new Intent(ActMain.this, GDTSplashActivity.class);
        intent.putExtra("fromActMain", true);
        ActMain.this.startActivity(intent);
        ActMain.this.overridePendingTransition(0, 0);
        screenAdLoadMills = System.currentTimeMillis(); // 请求广告startTime
    }
    /**
     * GDT banner: the BannerView is created here but only placed in the list once onADReceiv
     * fires.
     */
    private void requestBannerAdGdt() {

        ++Cmn.AD_APP_SEAT_BANNER_COUNT;
        bannerAdLoadMills = System.currentTimeMillis(); // 请求广告startTime
        final BannerView bannerView = new BannerView(this, ADSize.BANNER, GDTSDK.APP_KEY, GDTSDK.ADID_BANNER                        );

        bannerView.setRefresh(0);

        bannerView.setADListener(new AbstractBannerADListener() {

            // Clicking the banner removes it through the current adapter; the adapter can still be
            // null before the first posted setAdapter has run.
            @Override
            public void onADClicked() {
                super.onADClicked();

                final ListView listView = (ListView) mContentLayout.findViewById( R.id.listView );
                MAdapter mAdapter = (MAdapter) listView.getAdapter();

                if( mAdapter != null ) {
                    mAdapter.setGdtBannerNone(ActMain.this);
                }
            }

            // A received banner becomes the list's ad row and updates lastScreenAdTimeBanner, the
            // key shouldReqAdBanner reads.
            @Override
            public void onADReceiv() {
                if( Cmn.isAdDebugLog ) {
                    Log.e(GDTSDK.TAG, "ONBannerReceive");
                }

                setContentListAdapterGDT(bannerView);


                AppMain.getInstance().getSetting().setLong("lastScreenAdTimeBanner", System.currentTimeMillis());
                bannerAdShowMills = System.currentTimeMillis();
            }

            // No ad: the list is rebuilt without an ad row and the load timestamp is reset to now.
            @Override
            public void onNoAD(AdError arg0) {
                if( Cmn.isAdDebugLog ) {
                    Log.e(GDTSDK.TAG, "BannerNoAD，eCode=" + arg0.getErrorCode());
                }
                setContentListAdapterGDT(null);
                bannerAdLoadMills = System.currentTimeMillis(); // 请求GDT广告startTime
            }
        });
        bannerView.loadAD();
    }


    /**
     * Builds a dialog from the update broadcast's extras: apkPath to install, apkLog shown as
     * HTML, and apkForceUpdate, which turns the negative button into Quit and blocks dismissal by
     * an outside tap.
     */
    private void showUpdateConfirm( final Intent intent ) {

        Dialog dialog       = new ActCmn.ProtectedDialog(this,R.style.NormalOkCancelDialog);
        View   content      = LayoutInflater.from(this).inflate(R.layout.widget_pop_normal_ok_cancel, null);
        TextView tDesc      = (TextView) content.findViewById( R.id.popDesc );
        TextView tTitle     = (TextView) content.findViewById( R.id.popTitle );
        Button   positive   = (Button)   content.findViewById( R.id.popPositive );
        Button   negative   = (Button)   content.findViewById( R.id.popNegative );

        final String apkPath = intent.getStringExtra("apkPath");
        String apkLog = intent.getStringExtra("apkLog");
        final boolean bForceUpdate = intent.getBooleanExtra("apkForceUpdate", false);

        tTitle.setText(getResources().getString(R.string.UpdateLatest));
        tDesc.setText( Html.fromHtml(apkLog) );
        positive.setText(getResources().getString(R.string.apk_update_button_update));
        // A forced update leaves only install or quit; an optional one can also be dismissed by
        // tapping outside.
        if( bForceUpdate ) {
            negative.setText( getResources().getString(R.string.apk_update_button_quit) );
            dialog.setCanceledOnTouchOutside(false);
        } else {
            negative.setText( getResources().getString(R.string.apk_update_button_back) );
            dialog.setCanceledOnTouchOutside(true);
        }
        // Negative button: quit the whole process when the update is forced, otherwise just close
        // the dialog.
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppMain.getInstance().getStat().counter("UI.Click.ActMain.ForceUpdatePopCancel");
                // 如果已经拒绝更新，那就直接退出进程
                if( bForceUpdate ) {
                    exit();
                    return;
                }
                dialog.cancel();
            }
        });
        // Positive button closes the dialog, passes the APK path to Cmn.installApk and then exits
        // the process; a missing file is only logged and the app keeps running.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppMain.getInstance().getStat().counter("UI.Click.ActMain.ForceUpdatePopOk");
                dialog.cancel();

                try {
                    Cmn.installApk(ActMain.this, apkPath );
                    exit();
                } catch (FileNotFoundException e) {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
            }
        });

        dialog.setContentView(content, new ViewGroup.LayoutParams(
                getResources().getDimensionPixelOffset(R.dimen.pop_normal_width),
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        dialog.show();
    }

    /**
     * Ends the activity and then the whole process, so no other activity or thread of the app
     * keeps running.
     */
    private void exit() {
        // 告知系统杀掉进程
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * The receiver is registered before the async check starts; onDestroy unregisters it.
     */
    private void checkAppUpdate() {
        mUpdateReceiver = new AppUpdateBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorsalix.cleanmaster.UPDATE_APP_ACTION");
        // The permission argument limits delivery to broadcasters that hold that permission.
        registerReceiver(mUpdateReceiver,filter,"com.lorsalix.cleanmaster.permission.UPDATE_APP",null);

        Cmn.appCheckAndUpdateAsync(this);
    }

    /**
     * Needs the content view already set; it also installs the initial adapter without an ad,
     * before any ad arrives.
     */
    private void findViews() {

        mAdView = (AdView)findViewById( R.id.adView);
        // In native mode the full-screen ad uses a separate activity, so mAdView stays invisible
        // here.
        mAdView.setVisibility(Cmn.isAdOpenNative ? View.INVISIBLE : View.VISIBLE);

        mUISlideMenuLayout  = (UISlideMenuLayout) findViewById( R.id.slideMenu );
        // Children are taken by position: 0 is the content panel and 2 is the drawer.
        mContentLayout      = mUISlideMenuLayout.getChildAt(0);
        mDrawerLayout       = mUISlideMenuLayout.getChildAt(2);
        mContentListV       = (ListView) mContentLayout.findViewById( R.id.listView );

        setActionInfo( mDrawerLayout.findViewById( R.id.settings    ));
        setActionInfo( mDrawerLayout.findViewById( R.id.about       ));
        setActionInfo( mDrawerLayout.findViewById( R.id.update      ));
        setActionInfo( mDrawerLayout.findViewById( R.id.advice      ));

        setContentListAdapterAdx(null);
        // Drawer drag progress from 0 to 1 is forwarded to the three-dot menu icon scaled to its 0
        // to 10000 range, e.g. 0.25 becomes 2500; posted so the view changes on the handler's
        // thread.
        mUISlideMenuLayout.addToggleCallBacks( new UISlideMenuLayout.DrawerToggleCallBack() {
            @Override
            public void onCallBack(final float progress) {
                sendNotify(new ActCmn.Notify() {
                    @Override
                    public void onNotify() {
                        ViewGroup parent = (ViewGroup) findViewById(R.id.actionThreeDot);
                        UIToggleMenuView menuView = (UIToggleMenuView) parent.getChildAt(0);
                        menuView.setMax(10000);
                        menuView.setProgress((int)(progress * menuView.getMax()) );
                    }
                });

            }
        });

    }

    /**
     * Fills a drawer entry's icon and label from its view id; any other id leaves the entry
     * unchanged.
     */
    private void setActionInfo( View root ) {
        ImageView icon  = (ImageView) root.findViewById( R.id.back );
        TextView  text  = (TextView)  root.findViewById( R.id.indexTxt );

        switch( root.getId() ) {
        case R.id.settings: {
            icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting));
            text.setText(getResources().getString(R.string.drawer_action_settings));
        }   break;
        case R.id.update: {
            icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_update));
            text.setText(getResources().getString(R.string.drawer_action_about_update));
        }   break;
        case R.id.about: {
            icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_about));
            text.setText(getResources().getString(R.string.drawer_action_about_us));
        }   break;
        case R.id.advice: {
            icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_advice));
            text.setText(getResources().getString(R.string.drawer_action_about_advice));
        }   break;
        }
    }

    /**
     * The activity listens to these six views; the progress layout gets three listeners, the first
     * opening junk clean and the second and third animating the middle and small gauges.
     */
    private void setClickListener() {
        findViewById(R.id.actionThreeDot)                       .setOnClickListener(this);

        findViewById(R.id.settings)                             .setOnClickListener(this);
        findViewById(R.id.about)                                .setOnClickListener(this);
        findViewById(R.id.update)                               .setOnClickListener(this);
        findViewById(R.id.advice)                               .setOnClickListener(this);
        findViewById(R.id.floatBtn)                             .setOnClickListener(this);
        findViewById(R.id.historicalLayout)                     .setOnClickListener(this);

        final UIProgressFLayout progressLayout = ((UIProgressFLayout) findViewById(R.id.progressLayout));
        progressLayout.setListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopProgressAnimator();
                        AppMain.getInstance().getStat().counter("UI.Click.ActMain.BigCircle");
                        Intent intent = new Intent(ActMain.this, ActJunkClean.class);
                        startActivityForResult(intent, ACT_REQUEST_JUNK_CLEAN);


                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppMain.getInstance().getStat().counter("UI.Click.ActMain.MiddleCircle");
                        ((UICircleProgressBar)progressLayout.findViewById(R.id.progressMiddle).findViewById(R.id.progressBar)).updateProgressAnimator();

                        // Both smaller gauges trigger the same RAM boost after replaying their
                        // animation.
                        AppMgr.doRAMBoost(ActMain.this);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppMain.getInstance().getStat().counter("UI.Click.ActMain.SmallCircle");
                        ((UICircleProgressBar)progressLayout.findViewById(R.id.progressSmall).findViewById(R.id.progressBar)).updateProgressAnimator();

                        AppMgr.doRAMBoost(ActMain.this);
                    }
                }
        );
    }

    /**
     * Order matters: listeners need the views found first, and the update receiver is registered
     * last.
     */
    private void init() {
        findViews();
        setClickListener();
        checkAppUpdate();
    }

    /**
     * Cancels the animations of all three gauges; returns quietly if the layout or any gauge
     * container is missing.
     */
    private void stopProgressAnimator() {
        if( findViewById(R.id.progressLayout) == null ) {
            return ;
        }
        if( findViewById(R.id.progressLayout).findViewById(R.id.progressLarge) == null ) {
            return ;
        }
        if( findViewById(R.id.progressLayout).findViewById(R.id.progressMiddle) == null ) {
            return ;
        }
        if( findViewById(R.id.progressLayout).findViewById(R.id.progressSmall) == null ) {
            return ;
        }


        UICircleProgressBar progressBar = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressLarge).findViewById(R.id.progressBar);
        if( progressBar != null ) {
            progressBar.cancelProgressAnimator();
        }

        progressBar = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressMiddle).findViewById(R.id.progressBar);
        if( progressBar != null ) {
            progressBar.cancelProgressAnimator();
        }

        progressBar = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressSmall).findViewById(R.id.progressBar);
        if( progressBar != null ) {
            progressBar.cancelProgressAnimator();
        }
    }

    /**
     * Sets the gauges without animation. Each helper returns a whole number as text, multiplied by
     * 100 for the bar, so "45" becomes 4500; text that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    private void updateProgressInfo( ) {
        UIProgressFLayout progressLayout = (UIProgressFLayout)findViewById(R.id.progressLayout);

       ((UICircleProgressBar) progressLayout.findViewById(R.id.progressLarge ).findViewById(R.id.progressBar)).setProgress( Integer.parseInt( DeviceInfoHelper.getStoragePercentage(true, 0, false) ) * 100);
       ((UICircleProgressBar) progressLayout.findViewById(R.id.progressMiddle).findViewById(R.id.progressBar)).setProgress( Integer.parseInt( DeviceInfoHelper.getRamPercentage    (true, 0, false) ) * 100 );
       ((UICircleProgressBar) progressLayout.findViewById(R.id.progressSmall ).findViewById(R.id.progressBar)).setProgress( Integer.parseInt( DeviceInfoHelper.getCpuAveTemp         (false, false) ) * 100 );

    }

    /**
     * Same values as updateProgressInfo, but each bar then replays its update animation; called
     * once per resume after layout.
     */
    private void updateProgressInfoWithAnimator() {
        UIProgressFLayout progressLayout = (UIProgressFLayout)findViewById(R.id.progressLayout);
        UICircleProgressBar progressBar = (UICircleProgressBar) progressLayout.findViewById(R.id.progressLarge ).findViewById(R.id.progressBar);
        progressBar.setProgress( Integer.parseInt( DeviceInfoHelper.getStoragePercentage(true, 0, false ) ) * 100 );
        progressBar.updateProgressAnimator();

         progressBar = (UICircleProgressBar) progressLayout.findViewById(R.id.progressMiddle).findViewById(R.id.progressBar);
        progressBar.setProgress( Integer.parseInt( DeviceInfoHelper.getRamPercentage    (true, 0, false ) ) * 100 );
        progressBar.updateProgressAnimator();

         progressBar = (UICircleProgressBar) progressLayout.findViewById(R.id.progressSmall ).findViewById(R.id.progressBar);
        progressBar.setProgress( Integer.parseInt( DeviceInfoHelper.getCpuAveTemp         (false, false) ) * 100 );
        progressBar.updateProgressAnimator();

    }

    /**
     * Background poller that posts a gauge refresh about every two seconds until setStopCmd is
     * called.
     */
    public class ProgressUpdateThread extends ThreadEx {
        /**
         * volatile so that setStopCmd, called from the main thread, is seen by the loop without
         * locking.
         */
        private volatile boolean m_bStopCmd = false;

        public ProgressUpdateThread( String name ) {
            super(name);
        }

        @Override
        public void run() {
            // Each cycle posts one refresh, then sleeps in twenty 100 ms slices and checks the
            // stop flag after each, so a stop is noticed within about 100 ms and the join in
            // onPause returns quickly.
            while( true ) {
                if( m_bStopCmd ) {
                    break;
                }

                // 刷新进度信息
                sendNotify(new ActCmn.Notify() {
                    @Override
                    public void onNotify() {
                        // The refresh is skipped while the drawer is open or any gauge is
                        // animating, so polling does not cut into an animation.
                        if( mUISlideMenuLayout.isDrawerVisible() ) {
                            return;
                        }

                        // 如果已经有进度条在运行了，就不用监测了
                        if( isAnyProgressUpdateAnimatorRunning() ) {
                            return ;
                        }

                        updateProgressInfo();
                    }
                });

                for( int i = 0; i < 20; ++i ) {
                    try {
                        ThreadEx.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                        break;
                    }

                    if( m_bStopCmd ) {
                        break;
                    }
                }
            }
        }

        public void setStopCmd() {
            m_bStopCmd = true;
        }
    }

    /**
     * True if any of the three gauges is in its update animation; all three views must exist.
     */
    private boolean isAnyProgressUpdateAnimatorRunning() {
        UICircleProgressBar progressBar = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressLarge).findViewById(R.id.progressBar);
        if( progressBar.isUpdateAnimatorRunning() ) {
            return true;
        }

        progressBar = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressMiddle).findViewById(R.id.progressBar);
        if( progressBar.isUpdateAnimatorRunning() ) {
            return true;
        }

        progressBar = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressSmall).findViewById(R.id.progressBar);
        if( progressBar.isUpdateAnimatorRunning() ) {
            return true;
        }

        return false;
    }

    /**
     * Starts the drawer toggle animation and opens the target activity from onAnimationEnd, so the
     * drawer finishes moving before the new screen appears.
     */
    private void startActAfterToggle( ObjectAnimator oa, final Intent intent ) {
        oa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                startActivity(intent);
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        oa.start();
    }


    @Override
    public void onClick(View v) {
        // Drawer entries toggle the drawer before navigating; content entries navigate at once,
        // and most stop the gauge animators first.
        switch( v.getId() ) {
            case R.id.actionThreeDot: {
                AppMain.getInstance().getStat().counter("UI.Click.ActMain.Menu");
                mUISlideMenuLayout.clickToggleDrawer().start();
            }   break;

            // Shown in drawer actions
            case R.id.settings: {
                stopProgressAnimator();
                AppMain.getInstance().getStat().counter("UI.Click.ActMain.Setting");
                ObjectAnimator poa = mUISlideMenuLayout.clickToggleDrawer();
                Intent settingsIntent = new Intent(this, ActSettings.class);
                startActAfterToggle(poa, settingsIntent);
            }   break;
            case R.id.update: {
                // This only starts a check; the dialog appears only when the update broadcast
                // reaches the registered receiver.
                Cmn.appCheckAndUpdateAsync(this);

                AppMain.getInstance().getStat().counter("UI.Click.ActMain.Update");
                mUISlideMenuLayout.clickToggleDrawer().start();
            }   break;
            case R.id.about: {                                              // 跳转关于我们
                stopProgressAnimator();
                AppMain.getInstance().getStat().counter("UI.Click.ActMain.About");
                ObjectAnimator poa = mUISlideMenuLayout.clickToggleDrawer();
                Intent aboutIntent = new Intent(this, ActAboutUs.class);
                startActAfterToggle(poa, aboutIntent);
            }   break;
            case R.id.advice: {                                             // 跳转意见反馈
                stopProgressAnimator();
                AppMain.getInstance().getStat().counter("UI.Click.ActMain.Advice");
                ObjectAnimator poa = mUISlideMenuLayout.clickToggleDrawer();
                Intent aboutIntent = new Intent(this, ActUserAdvice.class);
                startActAfterToggle(poa, aboutIntent);
            }   break;

            // Shown in main content actions
            case R.id.floatBtn: {
                stopProgressAnimator();
                AppMain.getInstance().getStat().counter("UI.Click.ActMain.FloatClean");

                // Like the list row and the big gauge, the float button starts junk clean for a
                // result.
                Intent cleanIntent = new Intent(this, ActJunkClean.class);
                startActivityForResult(cleanIntent, ACT_REQUEST_JUNK_CLEAN);
            }   break;

            case R.id.historicalLayout: {
                stopProgressAnimator();
                AppMain.getInstance().getStat().counter("UI.Click.ActMain.ActHistoricalOccupancy");
                Intent cleanIntent = new Intent(this, ActHistoricalOccupancy.class);
                startActivity(cleanIntent);
            }   break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set when launched from an ad screen; the next onResume then skips reqAd once.
        fromAdScreen = getIntent().getBooleanExtra("fromAdScreen", false);

        // A launch that only brought an existing task to the front finishes this new instance
        // before any layout or receiver is set up.
        if( (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT ) != 0 ) {
            finish();
            return;
        }
        setContentView(R.layout.act_main);

        // The content view must be set before init, which looks up views.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when onCreate finished early for a brought-to-front launch.
        if( mUpdateReceiver != null ) {
            unregisterReceiver(mUpdateReceiver);
        }
    }

    /**
     * Back is always consumed: it closes an open drawer, or runs the press-twice-to-quit logic.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if( keyCode != KeyEvent.KEYCODE_BACK ) {
            return super.onKeyUp(keyCode, event);
        }
        if( mUISlideMenuLayout.isDrawerVisible() ) {
            ObjectAnimator poa = mUISlideMenuLayout.clickToggleDrawer();
            poa.start();
        }else {
            // Example: a first press at t = 0 stores 0 and shows a toast; a second press at 1200
            // ms is within 1600 ms and finishes; one at 2000 ms is handled as a new first press.
            if ((System.currentTimeMillis() - mLastKeyUPTime) <= DEFAULT_KEY_UP_QUIT_DURATION) {
                finish();
            } else if (mKeyUPToast == null) {
                mLastKeyUPTime = System.currentTimeMillis();
                mKeyUPToast = Toast.makeText(this, R.string.press_back_again_to_quit, Toast.LENGTH_SHORT);
                mKeyUPToast.show();
                // The reference is dropped right after show, so the null check above passes on
                // every later qualifying press and each one builds a new toast.
                mKeyUPToast = null;
            }
        }
        return true;
    }

    @Override
    protected void onResume( ) {
        super.onResume();
        // Each lifecycle callback is forwarded to mAdView: resume and pause here and in onPause,
        // start and stop in onStart and onStop.
        mAdView.resume();
        final UIProgressFLayout progressLayout = (UIProgressFLayout)findViewById(R.id.progressLayout);
        // Gauge and tip work waits for the first layout pass after resume, when the views have
        // sizes; the listener removes itself so it runs once per resume.
        progressLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 移除观察者
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    progressLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    progressLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // 更新进度信息一次
                updateProgressInfoWithAnimator();


                // 启动进度监测线程
                if( mProgressUpdateThread == null ) {
                    // Started only when no poller is recorded; onPause clears the field after
                    // stopping it.
                    mProgressUpdateThread = new ProgressUpdateThread("ActMainProgressUpdateThread");
                    mProgressUpdateThread.start();
                }

                // The tip's parent is made visible on every resume before its text is set.
                TextView tipView = (TextView) mContentLayout.findViewById( R.id.tip );
                Engine.History history = AppMain.getInstance().getEngine().getHistory();

                
                ViewGroup parent = (ViewGroup) tipView.getParent();
                parent.setVisibility(View.VISIBLE);
                // Total bytes over every entry of the engine's history, shown in the used-days
                // tip.
                long hasGarbageSize = 0;
                for (Map.Entry<Cmn.GARBAGE_TYPE, CleanResult.Node> entry : history.nodes.entrySet()) {
                    hasGarbageSize += entry.getValue().lSize;
                }
                long nThisTime = System.currentTimeMillis();
                // Whole days since the last clean, truncated; without a stored LastCleanTime the
                // default is now, giving 0.
                long lLastCleanTime = Setting.getInstance().getLong("LastCleanTime", nThisTime);
                long diff = (nThisTime - lLastCleanTime) / 1000 / 3600 / 24;
                // At least one full day since cleaning: the streak restarts at 1 and the tip shows
                // the day count. Example: 50 hours gives diff 2.
                if (diff > 0) { // Should hint the user that it's time to clean
                    Setting.getInstance().setLong("ContinuousUseCount", 1);
                    String unusedTemplate = getResources().getString(R.string.ActHistoricalOccupancy_UnusedTip);
                    Configuration config = getResources().getConfiguration();
                    String fillInTemplate = "";
                    // English singular: for diff 1 the word "days" in the template becomes "day";
                    // otherwise the template is used unchanged.
                    if (config.locale == Locale.ENGLISH && diff<2) {
                        fillInTemplate = unusedTemplate.replace("days", "day");
                    }
                    String hintText = "";
                    if (!TextUtils.isEmpty(fillInTemplate)) {
                        hintText = String.format(Locale.US, fillInTemplate, diff);
                    } else {
                        hintText = String.format(Locale.US, unusedTemplate, diff);
                    }
                    SpannableString spannableString = new SpannableString(hintText);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.main_green));
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.1f);
                    // Colours and enlarges the first occurrence of the day number in the text.
                    spannableString.setSpan(colorSpan, hintText.indexOf(String.valueOf(diff)),hintText.indexOf(String.valueOf(diff))+ String.valueOf(diff).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(sizeSpan, hintText.indexOf(String.valueOf(diff)),hintText.indexOf(String.valueOf(diff))+ String.valueOf(diff).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tipView.setText(spannableString);
                } else {
                    // 记录连续使用天数，超过一天+1
                    if (Setting.getInstance().getLong("LastUseTime", 0) == 0) Setting.getInstance().setLong("LastUseTime", nThisTime);
                    // Streak tracking: LastUseTime is seeded on first use; a gap of a whole day or
                    // more moves it to now and adds 1 to ContinuousUseCount. Example: last use 30
                    // hours ago gives 1, so the count goes from 3 to 4.
                    if ((nThisTime - Setting.getInstance().getLong("LastUseTime", nThisTime)) / 1000 / 3600 /24 > 0) {
                        Setting.getInstance().setLong("LastUseTime", nThisTime);
                        long count = Setting.getInstance().getLong("ContinuousUseCount", 1);
                        Setting.getInstance().setLong("ContinuousUseCount", count+1);
                    }

                    long count = Setting.getInstance().getLong("ContinuousUseCount", 1);
                    String usedTemplate = getResources().getString(R.string.ActHistoricalOccupancy_UsedTip);
                    Configuration config = getResources().getConfiguration();
                    String fillInTemplate = "";
                    if (config.locale == Locale.ENGLISH && count<2) {
                        fillInTemplate = usedTemplate.replace("days", "day");
                    }
                    // Readable size of the history total, formatted into the template with the
                    // count.
                    String storageSize = Cmn.getStorageSize(hasGarbageSize, true);
                    String hintText = "";
                    if (!TextUtils.isEmpty(fillInTemplate)) {
                        hintText = String.format(Locale.US, fillInTemplate, count, storageSize);
                    } else {
                        hintText = String.format(Locale.US, usedTemplate, count, storageSize);
                    }
                    SpannableString spannableString = new SpannableString(hintText);
                    ForegroundColorSpan sizeColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.main_green));
                    ForegroundColorSpan countColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.main_green));
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.1f);
                    RelativeSizeSpan countSpan = new RelativeSizeSpan(1.1f);
                    // Both the size and the count are highlighted where indexOf finds them, that
                    // is at their first occurrence in the text.
                    spannableString.setSpan(sizeColorSpan, hintText.indexOf(storageSize),hintText.indexOf(storageSize)+ storageSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(sizeSpan, hintText.indexOf(storageSize),hintText.indexOf(storageSize)+ storageSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(countColorSpan, hintText.indexOf(String.valueOf(count)),hintText.indexOf(String.valueOf(count))+ String.valueOf(count).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(countSpan, hintText.indexOf(String.valueOf(count)),hintText.indexOf(String.valueOf(count))+ String.valueOf(count).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tipView.setText(spannableString);
                }
            }
        });

        // Ads are skipped on the resume that follows an ad screen; the flag is then cleared so the
        // next resume requests normally.
        if( !fromAdScreen ) {
            reqAd();
        }
        fromAdScreen = false;

        // Fetches feedback contact data off the main thread; the reply is split on '|' into
        // number, key and email and stored in Setting, so "a|b|c" stores a, b and c. A null or
        // empty reply stores nothing, and network, IO and interrupt errors are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String groupNumber = Cmn.getGroupNumber("version/android/feedback.txt", true, "", null);
                    if (groupNumber == null || groupNumber.equals("")) {
                        return;
                    }
                    String[] gno = Cmn.getGroupNumber("version/android/feedback.txt", true, "", null).split("\\|");
                    String  number = gno[0];
                    String  key = gno[1];
                    String  email = gno[2];

                    Setting.getInstance().setString("GroupNo", number);
                    Setting.getInstance().setString("GroupKey", key);
                    Setting.getInstance().setString("Email", email);
                } catch (NetworkErrorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdView.pause();

        // Gauge animations are cancelled before the poller is stopped.
        stopProgressAnimator();

        // 关闭线程
        if( mProgressUpdateThread != null ) {
            // Sets the stop flag and waits for the thread to end; the field is cleared in finally
            // so the next resume starts a new poller even if the join fails.
            mProgressUpdateThread.setStopCmd();
            try {
                mProgressUpdateThread.join();
            } catch (InterruptedException e) {
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            } finally {
                mProgressUpdateThread = null;
            }
        }
        // After the first pause, ad requests depend only on the stored intervals.
        everIn = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAdView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAdView.stop();
    }
}
