package com.lorsalix.cleanmaster.adx;

import static org.junit.Assert.*;
import static com.lorsalix.cleanmaster.Act.HomeTest.run;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.helloadx.widget.AdView;
import com.lorsalix.cleanmaster.Act.ActAdxScreenNative;
import com.lorsalix.cleanmaster.Act.ActAppUninstall;
import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.Act.GDTSplashActivity;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.PhoneHost;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfoHelper;
import com.qq.e.ads.banner.BannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.CountDownLatch;

/** Ads on home (issue 14): J1-J3, with the SDK stand-ins and the ad images of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    @Before
    public void setUp() throws Exception { PhoneHost.withServer(); }

    @After
    public void tearDown() throws Exception
    {
        // j2 sets this static flag to false; resetting it keeps that choice from leaking into
        // later tests.
        Cmn.isAdOpenNative = true;
        PhoneHost.tearDown();
    }

    /** What the ad config of the server stand-in sets, with the given weights (after start-up's own fetch). */
    static void config(int adx, int gdt) throws InterruptedException
    {
        // Joining the start-up fetch thread first keeps it from overwriting the values set below.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("checkAdServer"))
                t.join();
        AdxSDK.weight = adx;
        GDTSDK.weight = gdt;
        AdxSDK.ADID_OPEN = "adx_screen";
        AdxSDK.ADID_BANNER = "adx_banner";
        // 300000 ms is the five-minute interval that resumeLater steps past by 1 ms.
        Cmn.AD_min_interval_screen = 300000;
        Cmn.AD_APP_SEAT_SCREEN_COUNT = Cmn.AD_APP_SEAT_BANNER_COUNT = 0;
    }

    static Intent started(ActMain a) throws InterruptedException
    {
        Intent[] i = new Intent[1];
        // The result of waitFor is ignored, so a timeout returns null and the caller fails when it
        // reads that null.
        PhoneHost.waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null, 5000);
        return i[0];
    }

    /** Home resumed again once the screen ad's interval has passed. */
    static void resumeLater(ActivityController<ActMain> c, String key)
    {
        // The stored time is 300001 ms ago: one millisecond past the interval from config, so the
        // check on resume sees that the interval has elapsed.
        Setting.getInstance().setLong(key, System.currentTimeMillis() - 300001);
        c.pause().resume();
    }

    static ListView list(ActMain a) { return a.findViewById(R.id.listView); }

    @Test
    public void j1GdtScreenAdThenHomeAndAgainOnlyAfterTheInterval() throws Exception
    {
        config(1, 1);                                   // the server's weights: GDT first, then HelloAdx
        ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class).setup();
        Intent ad = started(c.get());
        assertEquals(GDTSplashActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getBooleanExtra("fromActMain", false));

        // The splash is built from the very intent that home started, so its fromActMain extra is
        // present.
        GDTSplashActivity splash = Robolectric.buildActivity(GDTSplashActivity.class, ad).setup().get();
        run(4000);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());   // home is underneath

        // A resume right after the first ad falls within the interval and must start nothing.
        c.pause().resume();
        run(500);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        resumeLater(c, "lastScreenAdTimeScreen");
        assertEquals(ActAdxScreenNative.class.getName(), started(c.get()).getComponent().getClassName());
    }

    @Test
    public void j2HelloAdxScreenAdNativeOrOverHome() throws Exception
    {
        // A GDT weight of 0 leaves HelloAdx as the only source.
        config(1, 0);
        ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class).setup();
        ActAdxScreenNative n = Robolectric.buildActivity(ActAdxScreenNative.class, started(c.get())).setup().get();
        ImageView img = n.findViewById(R.id.img);
        assertTrue(PhoneHost.waitFor(() -> img.getDrawable() != null, 5000));
        assertEquals("3s\n跳过", ((TextView) n.findViewById(R.id.timer)).getText().toString());
        img.performClick();
        Intent link = shadowOf(n).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(PhoneHost.SERVER + "ad/adx_screen.html", link.getDataString());
        run(3200);
        assertTrue(n.isFinishing());

        // With native screen ads off, the ad shows in home's own adView at full screen width
        // instead of opening a screen.
        Cmn.isAdOpenNative = false;
        resumeLater(c, "lastScreenAdTimeScreen");
        AdView adView = c.get().findViewById(R.id.adView);
        assertTrue(PhoneHost.waitFor(() -> adView.getChildCount() == 2, 5000));
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(DeviceInfoHelper.getScreenResolution(c.get())[0], adView.getLayoutParams().width);
        adView.getChildAt(1).performClick();          // the SDK's close button
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void j3BannerRowFromGdtOrHelloAdxClosedByItsButton() throws Exception
    {
        config(0, 1);
        ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class).setup();
        ListView list = list(c.get());
        // Home shows four feature rows, so a fifth row is the banner; the cancel button removes it
        // again.
        assertTrue(PhoneHost.waitFor(() -> list.getChildCount() == 5, 5000));
        View row = list.getChildAt(4);
        assertTrue(((ViewGroup) row.findViewById(R.id.bannerContainer)).getChildAt(0) instanceof BannerView);
        row.findViewById(R.id.cancel).performClick();
        assertTrue(PhoneHost.waitFor(() -> list.getChildCount() == 4, 5000));

        config(1, 0);
        resumeLater(c, "lastScreenAdTimeBanner");
        // The wait also requires the image to be loaded, because the HelloAdx row is added before
        // its picture arrives.
        assertTrue(PhoneHost.waitFor(() -> list.getChildCount() == 5
                && ((ImageView) list.getChildAt(4).findViewById(R.id.img)).getDrawable() != null, 5000));
        list.getChildAt(4).findViewById(R.id.cancel).performClick();
        assertTrue(PhoneHost.waitFor(() -> list.getChildCount() == 4, 5000));
    }

    @Test
    public void noNetworkNoAdAndHomeStaysUsable() throws Exception
    {
        config(1, 1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActMain a = Robolectric.buildActivity(ActMain.class).setup().get();
        run(2000);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(4, list(a).getChildCount());
        // Row 1 must still open the uninstall screen, showing that home works without ads.
        list(a).getChildAt(1).performClick();
        assertEquals(ActAppUninstall.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static final String DOWN = "http://127.0.0.1:1/";    // a tracker that is down

    static boolean logged(String msg)
    {
        // Compares exact message text under the "Sample" log tag.
        return ShadowLog.getLogsForTag("Sample").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void helloAdxAdInfoSerializesAndTrackersCountEachFailureWhileADownloadRuns() throws Exception
    {
        // One tracker URL is down and one is served, so each kind of tracking should report one
        // success out of two.
        String urls = "[\"" + DOWN + "\",\"" + PhoneHost.SERVER + "ad/adx_banner.png\"]";
        // The wa field carries Base64-encoded JSON, and extck and ctck hold the same two tracker
        // URLs.
        HelloAdxUtil.AdInfo info = HelloAdxUtil.parseAdInfo("{\"c\":0,\"mcs\":[{\"u\":\"img\"}],\"tcs\":[{\"t\":\"text\"}],\"wa\":\""
                + Base64.encodeToString("{\"entries\":[{\"pn\":\"p\",\"uri\":\"u\"}]}".getBytes(), Base64.NO_WRAP)
                + "\",\"extck\":" + urls + ",\"ctck\":" + urls + "}");
        // This throws, failing the test, if AdInfo cannot be serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);   // e.g. as an intent extra

        CountDownLatch download = new CountDownLatch(1);          // a long download holds the serial executor
        // The blocked task occupies AsyncTask's serial executor, so the trackers pass only if
        // their requests are not queued behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { download.await(); } catch (InterruptedException e) { } });
        try
        {
            HelloAdxUtil.exposureTrack(info);
            HelloAdxUtil.clickTrack(info);
            assertTrue(PhoneHost.waitFor(() -> logged("Exposure-Track request success 1/2.") && logged("Click-Track request success 1/2."), 5000));
        }
        finally
        {
            // Released in finally, so the executor is freed even when an assertion fails.
            download.countDown();
        }
        assertFalse(info.alreadyExposureTrack || info.alreadyClickTrack);   // tracked again next time
    }

    @Test
    public void adxpandRequestWithNoAdServerReportsAnErrorAndTrackersCountEachFailure() throws Exception
    {
        Adxpand.SERVER_base = PhoneHost.SERVER;         // the stand-in has no gettime or getad
        Adxpand.generateAdServer();
        String[] err = new String[1];
        // Only the error detail is recorded; a received ad is ignored.
        Adxpand adx = new Adxpand(RuntimeEnvironment.getApplication(), new Adxpand.AdxpandCallBack() {
            public void recvAD(Adxpand.AdxpandContext context) { }
            public void errAD(int errorcode, String errdetail) { err[0] = errdetail; }
        }, Cmn.APP_PATH);
        adx.req("adx_secret", "adx_screen");
        assertTrue(PhoneHost.waitFor(() -> err[0] != null, 5000));

        // A fresh context with one down URL and one served URL: one click track succeeds, the
        // other fails, and alreadyClickTrack stays false.
        Adxpand.AdxpandContext ctx = new Adxpand.AdxpandContext();
        ctx.listClickUrl.add(DOWN);
        ctx.listClickUrl.add(PhoneHost.SERVER + "ad/adx_banner.png");
        adx.clickTrack(ctx);
        assertTrue(PhoneHost.waitFor(() -> logged("Click-Track request success 1/2."), 5000));
        assertFalse(ctx.alreadyClickTrack);
    }
}
