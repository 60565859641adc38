/*
 * Drives the app's launch flow under Robolectric: splash, loading, guide pager and home screen,
 * plus the bookkeeping AppMain does at startup. Each test prepares the device through PhoneHost
 * and builds activities with Robolectric. The test moves the paused main looper forward by fixed
 * amounts with idle so the screens' timers fire, then pops the started intents in order with next.
 * Each popped intent is fed to the next buildActivity, so one screen hands off to the next as on a
 * phone. PhoneHost.tearDown runs after every test so that state set by one test does not reach the
 * next.
 */
package com.lorsalix.cleanmaster.Act.loading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.Act.GDTSplashActivity;
import com.lorsalix.cleanmaster.Act.junkClean.ActJunkClean;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.PhoneHost;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.vPager.UIPagerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    /**
     * The shadow of this application records every activity start, and next pops those starts one
     * by one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception
    {
        PhoneHost.tearDown();
    }

    /**
     * Work posted with a delay runs only when this moves the looper clock past its due time, so
     * the waits below decide which timers have fired.
     */
    private static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A null pop, meaning nothing was started, fails here with a NullPointerException on
     * getComponent instead of an assertion message.
     */
    private Intent next(Class<?> expected)
    {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private Activity splash()
    {
        // Enters the app through the package's launcher intent, as a tap on the icon would; setup
        // runs create, start and resume.
        return Robolectric.buildActivity(GDTSplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** No ad: splash, then ActLoading straight on (its thread's probes end in onDestroy), then the next screen. */
    private Intent noAdLaunch(Class<?> after)
    {
        splash();
        // 2100 ms lets the splash's wait run out so that it starts ActLoading.
        idle(2100);
        Intent loading = next(ActLoading.class);
        // The extra defaults to false when absent, so this fails unless the splash set it.
        assertTrue(loading.getBooleanExtra("fromAdScreen", false));
        // Destroy follows setup at once, which per the method doc ends the loading thread's probes
        // before the next start is read.
        Robolectric.buildActivity(ActLoading.class, loading).setup().destroy();
        return next(after);
    }

    /** S1 */
    @Test
    public void startupOpensModulesAndCountsStats() throws Exception
    {
        Setting.getInstance().setString("ServerUrl", PhoneHost.SERVER);   // nothing listens: commits keep the rows
        AppMain main = AppMain.getInstance();
        // A fresh application has started once, so the counter is 1; the default 0 would mean it
        // was never counted.
        assertEquals(1, main.getSetting().getInt("App.Startup.Times", 0));
        assertNotNull(main.getDeviceID());
        assertTrue(main.getLogic().isStartuped());
        assertTrue(AppMain.m_isUmengInit);
        assertTrue(main.isAdxSdkOk);
        assertEquals("system", main.getSetting().getString("Language", ""));
        // Opens the stat database read-only by its full path to look at the rows startup wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Cmn.STATDB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        // The rows may be written off the main thread, so waitFor polls for up to 3000 ms for at
        // least one App.Startup row and at least two Device.% rows.
        assertTrue(PhoneHost.waitFor(() -> DatabaseUtils.longForQuery(db, "SELECT count(*) FROM stat WHERE stat_key=?", new String[] {"App.Startup"}) > 0
                && DatabaseUtils.longForQuery(db, "SELECT count(*) FROM stat WHERE stat_key LIKE ?", new String[] {"Device.%"}) > 1, 3000));
        db.close();
    }

    /** S2: first launch without a network: permissions asked, no ad, loading, guide, home; then straight home. */
    @Test
    public void firstLaunchShowsGuideThenNextGoesHome() throws Exception
    {
        PhoneHost.withServer();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With the permission denied, the splash has to ask for it, which
        // getLastRequestedPermission then shows.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity splash = splash();
        ShadowActivity.PermissionsRequest req = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, req.requestedPermissions);
        shadowOf(app).grantPermissions(req.requestedPermissions);
        // new int[1] holds {0}, which equals PERMISSION_GRANTED, so the splash takes its granted
        // path.
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[1]);
        idle(2100);
        Intent loading = next(ActLoading.class);
        Robolectric.buildActivity(ActLoading.class, loading).setup().destroy();

        Activity guide = Robolectric.buildActivity(ActGuidePager.class, next(ActGuidePager.class)).setup().get();
        idle(100);
        // After layout the indicator holds two children.
        assertEquals(2, ((ViewGroup) guide.findViewById(R.id.indicatorLayout)).getChildCount());
        UIPagerLayout pager = guide.findViewById(R.id.rootLayout);
        // Traced: at 0, 500, 1000 and 1500 ms the x is 300, 200, 100 and 100 with y at 200, so the
        // finger moves 200 px left and then lifts.
        int[] drag = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++)   // a slow drag past half the width turns the page
            pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 500, drag[i], 300 - Math.min(i, 2) * 100, 200, 0));
        // 400 ms lets the settle motion end before page positions are read.
        idle(400);
        assertEquals(1, pager.getSelection());
        // Within 1 px, the selected page now rests at its home position.
        assertEquals(0f, pager.getChildAt(1).getTranslationX(), 1f);
        View enter = guide.findViewById(R.id.jumpToMainAct);
        assertEquals(View.VISIBLE, enter.getVisibility());
        // Entering starts ActMain, finishes the guide and clears FirstRunApp, which the next lines
        // check in that order.
        enter.performClick();
        next(ActMain.class);
        assertTrue(guide.isFinishing());
        assertFalse(Setting.getInstance().getBoolean("FirstRunApp", true));

        // With FirstRunApp now false, a second launch skips the guide and goes from loading
        // straight to home.
        assertTrue(noAdLaunch(ActMain.class).getBooleanExtra("fromAdScreen", false));
    }

    /** S2 error path: a refused permission opens the app's settings page and closes the splash. */
    @Test
    public void refusedPermissionOpensAppSettings() throws Exception
    {
        PhoneHost.phone();
        // A denied permission makes the splash ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity splash = splash();
        ShadowActivity.PermissionsRequest req = shadowOf(splash).getLastRequestedPermission();
        // -1 equals PERMISSION_DENIED; the splash answers with the settings page, a finish and a
        // toast.
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {-1});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    /** J1 (splash part): with a network the placeholder ad shows, counts down and leads home. */
    @Test
    public void splashAdCountsDownThenHome() throws Exception
    {
        PhoneHost.withServer();
        // With the guide already seen, the ad's end leads to home.
        Setting.getInstance().setBoolean("FirstRunApp", false);
        Activity splash = splash();
        // 10 ms lets the ad be placed: the holder is hidden and the container gets one child.
        idle(10);
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_holder).getVisibility());
        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildCount());
        TextView skip = splash.findViewById(R.id.skip_view);
        // The skip label ends with the seconds left: 3 now and 2 after one more second, with
        // nothing started in between.
        assertTrue(skip.getText().toString().endsWith("3"));
        idle(1000);
        assertTrue(skip.getText().toString().endsWith("2"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Another 2100 ms takes the countdown past its end, which starts ActMain and finishes the
        // splash.
        idle(2100);
        Intent home = next(ActMain.class);
        assertTrue(home.getBooleanExtra("fromAdScreen", false));
        assertTrue(splash.isFinishing());
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class, home).setup();
        assertFalse(main.get().isFinishing());
        // Ends the home screen's lifecycle inside the test instead of leaving it resumed.
        main.pause().stop().destroy();
    }

    /** S3: ActLoading with StartActivity opens home, then that screen; its thread probes the device. */
    @Test
    public void loadingOpensNamedScreenOverHome() throws Exception
    {
        PhoneHost.phone();
        Setting.getInstance().setBoolean("FirstRunApp", false);
        // The extra names "ActClean", which the loading screen maps to ActJunkClean.
        ActivityController<ActLoading> c = Robolectric.buildActivity(ActLoading.class,
                new Intent(app, ActLoading.class).putExtra("StartActivity", "ActClean")).setup();
        idle(1000);
        next(ActJunkClean.class);   // the latest start comes back first: home was started before it
        // The default true makes this fail if the extra is missing; home opened by loading carries
        // false.
        assertFalse(next(ActMain.class).getBooleanExtra("fromAdScreen", true));
        // Destroying ends the loading thread; its probes have by then stored the screen width and
        // the CPU core count checked below.
        c.destroy();
        assertTrue(Setting.getInstance().getInt("ScreenWidth", 0) > 0);
        assertTrue(Setting.getInstance().getInt("CpuCoresNum", 0) > 0);
    }

    /** The app as started after a second crash inside the HelloAdx SDK's initialize (the first is on record). */
    public static class AfterSecondAdxCrash extends AppMain
    {
        /**
         * Writes the counters before AppMain.onCreate reads them: one crash on record and two
         * attempts that may have crashed.
         */
        @Override
        public void onCreate()
        {
            getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("adx_real_crash_times", 1).putInt("adx_may_crash_times", 2).commit();
            super.onCreate();
        }
    }

    /** S1: two crashes in the SDK's initialize reach its limit (2): the second is recorded and no third attempt runs. */
    @Test
    @Config(application = AfterSecondAdxCrash.class)
    public void secondCrashInAdxInitStopsFurtherAttempts()
    {
        AppMain main = AppMain.getInstance();
        // The record rises from 1 to 2, and the SDK flag stays false.
        assertEquals(2, main.getSetting().getInt("adx_real_crash_times", 0));
        assertFalse(main.isAdxSdkOk);
    }

    /**
     * A drag ended by CANCEL puts page 0 back at rest, and pages added to a pager after its first
     * layout are still placed one width apart.
     */
    @Test
    public void guidePagerSettlesACancelledDragAndPlacesPagesAddedAfterItsLayout() throws Exception
    {
        PhoneHost.phone();
        Activity guide = Robolectric.buildActivity(ActGuidePager.class).setup().get();
        idle(100);
        UIPagerLayout pager = guide.findViewById(R.id.rootLayout);
        // A parent that takes the drag over sends a cancel: the page goes back.
        int[] drag = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL};
        // Traced: x goes 300, 200, 200, so there is a 100 px move and then CANCEL instead of UP.
        for (int i = 0; i < 3; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 500, drag[i], 300 - Math.min(i, 1) * 100, 200, 0));
        idle(400);
        assertEquals(0f, pager.getChildAt(0).getTranslationX(), 1f);

        // The empty pager is laid out before it has any pages, so the two views added later must
        // be placed after that layout.
        UIPagerLayout empty = new UIPagerLayout(guide);
        guide.setContentView(empty);
        idle(100);
        empty.addView(new View(guide));
        empty.addView(new View(guide));
        idle(100);
        assertEquals(empty.getWidth(), empty.getChildAt(1).getTranslationX(), 1f);
    }
}
