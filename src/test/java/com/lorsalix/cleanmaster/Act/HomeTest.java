/*
 * Robolectric tests of the home screen ActMain. Each test builds it through home() with the
 * fromAdScreen extra, against the server PhoneHost prepares before every test and tears down
 * after. Tests change inputs through the shared Setting singleton, the engine's clean history and
 * Robolectric shadows of ActivityManager, StatFs, Toast and Dialog, and most then build a fresh
 * home screen to see the effect. run() advances the main looper in step with real time so
 * background work can post its results before the views are read.
 */
package com.lorsalix.cleanmaster.Act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.about.ActAboutUs;
import com.lorsalix.cleanmaster.Act.junkClean.ActHistoricalOccupancy;
import com.lorsalix.cleanmaster.Act.junkClean.ActJunkClean;
import com.lorsalix.cleanmaster.Act.settings.ActSettings;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.PhoneHost;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfoHelper;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.UISlideMenuLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** Home (issue 6): H1-H6. Started as the launch flow starts it after the splash ad (no ad request). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest
{
    /**
     * Millisecond spans used to back-date Setting timestamps: HOUR is 3,600,000 and DAY is 24 ×
     * 3,600,000 = 86,400,000 ms.
     */
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    /**
     * The Setting the home screen reads LastCleanTime and LastUseTime from; tests write here
     * before calling home() again, so the newly built screen sees the changed values.
     */
    final Setting s = Setting.getInstance();

    /**
     * Every test runs against the server set up by PhoneHost.withServer, and tearDown undoes it so
     * state does not carry into the next test.
     */
    @Before
    public void setUp() throws Exception { PhoneHost.withServer(); }

    @After
    public void tearDown() throws Exception { PhoneHost.tearDown(); }

    /**
     * Builds and fully sets up ActMain with fromAdScreen=true, then lets 100 ms of looper and wall
     * time pass so the first results from background work land before the test reads the views.
     */
    static ActMain home() throws InterruptedException
    {
        ActMain a = Robolectric.buildActivity(ActMain.class, new Intent().putExtra("fromAdScreen", true)).setup().get();
        run(100);
        return a;
    }

    /** Runs the main looper and its clock for about ms of real time (worker threads post meanwhile). */
    public static void run(long ms) throws InterruptedException
    {
        // Steps in 50 ms slices, so a value that is not a multiple of 50 rounds up: run(120) makes
        // three slices. Each slice advances the looper's virtual clock, then sleeps the same real
        // time so other threads can post before the next idle.
        for (long t = 0; t < ms; t += 50)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static String started(ActMain a)
    {
        // getNextStartedActivity removes the intent it returns, so each call reports one launch,
        // and a second call after a single click yields null.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static String gauge(ActMain a, int id)
    {
        // Each gauge is a container view; its primary text child holds the percentage or
        // temperature string.
        return ((TextView) a.findViewById(id).findViewById(R.id.progressPrimaryTxt)).getText().toString();
    }

    static int dot(ActMain a)
    {
        // The first list row is the junk-clean row; its icon view carries the dot.
        ImageView icon = ((ListView) a.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.back);
        Bitmap b = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // Samples one pixel three pixels in from the top-right corner, where the dot is drawn;
        // callers compare it with opaque red 0xFFFF0000.
        return b.getPixel(b.getWidth() - 3, 3);
    }

    @Test
    public void h1RowsOpenTheirScreensAndJunkCleanIsDottedAfter36h() throws Exception
    {
        ActMain a = home();
        ListView list = a.findViewById(R.id.listView);
        Class<?>[] screens = {ActJunkClean.class, ActAppUninstall.class, ActDeviceInfo.class, ActMoreFunction.class};
        int[] labels = {R.string.content_list_action_junk_clean, R.string.content_list_action_uninstall_app,
                R.string.content_list_action_deviceinfo, R.string.content_list_action_more_function};
        // Checking the child count first makes getChildAt(i) below valid for all four rows.
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++)
        {
            assertEquals(a.getString(labels[i]), ((TextView) list.getChildAt(i).findViewById(R.id.indexTxt)).getText().toString());
            // Clicking a row must launch its screen at once; started() pops that launch, so the
            // next pass sees only its own row's intent.
            list.getChildAt(i).performClick();
            assertEquals(screens[i].getName(), started(a));
        }
        // With no recent LastCleanTime written yet, the freshly built screen shows no red dot.
        assertNotEquals(0xFFFF0000, dot(a));

        // 35 hours since the last clean stays under the cutoff and 37 hours passes it, bracketing
        // 36 hours; each case builds a new home screen so it reads the new time.
        s.setLong("LastCleanTime", System.currentTimeMillis() - 35 * HOUR);
        assertNotEquals(0xFFFF0000, dot(home()));
        s.setLong("LastCleanTime", System.currentTimeMillis() - 37 * HOUR);
        assertEquals(0xFFFF0000, dot(home()));
    }

    @Test
    public void h2GaugesShowStorageRamAndCpuAndFollowThemEvery2s() throws Exception
    {
        // Total RAM comes from DeviceInfoHelper and the shadowed MemoryInfo reports a quarter of
        // it available, so the middle gauge should show 75% in use.
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        long ram = Long.parseLong(DeviceInfoHelper.getTotalRam(false, false));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = ram / 4;
        shadowOf(am).setMemoryInfo(mi);

        ActMain a = home();
        assertEquals("69%", gauge(a, R.id.progressLarge));   // 44 of 64 GB used
        assertEquals("75%", gauge(a, R.id.progressMiddle));
        // The small gauge shows a temperature, so only its form is checked: digits followed by a
        // degree sign.
        assertTrue(gauge(a, R.id.progressSmall).matches("\\d+°"));

        // Registers storage of 1<<24 blocks with 3<<22 free and available, that is 12,582,912 of
        // 16,777,216 or three quarters free, so the large gauge should move to 25% used; available
        // RAM is then raised to half, giving 50%.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 24, 3 << 22, 3 << 22);
        mi.availMem = ram / 2;
        shadowOf(am).setMemoryInfo(mi);
        // Polls up to 50 × 100 ms, about 5 s, for the periodic refresh to pick up the new values,
        // and stops as soon as the large gauge shows 25%.
        for (int i = 0; i < 50 && !gauge(a, R.id.progressLarge).equals("25%"); i++)
            run(100);                                        // the next 2 s tick
        assertEquals("25%", gauge(a, R.id.progressLarge));
        assertEquals("50%", gauge(a, R.id.progressMiddle));
    }

    @Test
    public void h3CirclesBoostRamAndToastTheKilledCount() throws Exception
    {
        ActMain a = home();
        // With the process list the shadow starts with, the middle circle must toast the
        // already-optimal message; the toast comes after background work, hence the wait of up to
        // 5 s.
        a.findViewById(R.id.progressMiddle).performClick();
        assertTrue(PhoneHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(a.getString(R.string.app_process_optimize_tobest), ShadowToast.getTextOfLatestToast());

        // A launcher is spared; any other process is killed, counted when in the background.
        ActivityManager am = a.getSystemService(ActivityManager.class);
        // Keeps the first process the shadow already reports and adds a background game and a
        // background launcher; only the game is expected in the closed count.
        ActivityManager.RunningAppProcessInfo own = am.getRunningAppProcesses().get(0), game = proc("com.example.game", 4242), home = proc("com.example.launcher", 4343);
        shadowOf(am).setProcesses(Arrays.asList(own, game, home));
        // Clears the earlier toast so the wait below cannot be satisfied by it.
        ShadowToast.reset();
        // The small circle must now report exactly one background process closed out of the three
        // set above.
        a.findViewById(R.id.progressSmall).performClick();
        assertTrue(PhoneHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals("1 background processes closed", ShadowToast.getTextOfLatestToast());
    }

    static ActivityManager.RunningAppProcessInfo proc(String pkg, int pid)
    {
        // Builds a process whose package list holds just its own package name, marked
        // IMPORTANCE_BACKGROUND.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] {pkg});
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        return p;
    }

    @Test
    public void h4TipCountsUsageDaysAndCleanedSizeOrDaysWithoutClean() throws Exception
    {
        // Seeds the clean history with one cache node of 5L<<20 = 5,242,880 bytes, which the tip
        // formats as 5.0 MB.
        CleanResult.Node n = new CleanResult.Node();
        n.lSize = 5L << 20;
        AppMain.getInstance().getEngine().getHistory().nodes.put(Cmn.GARBAGE_TYPE.CACHE, n);
        ActMain a = home();
        TextView tip = a.findViewById(R.id.tip);
        assertEquals("Used for 1 day, 5.0 MB of junk cleaned in total", tip.getText().toString());
        // Tapping the history area opens the historical-occupancy screen.
        a.findViewById(R.id.historicalLayout).performClick();
        assertEquals(ActHistoricalOccupancy.class.getName(), started(a));

        // Two days later, cleaned since: the first visit's time counts.
        long used = s.getLong("LastUseTime", 0);
        assertTrue(used > 0);
        // Moving the stored first-use time two days back makes the next home screen count 2 days.
        s.setLong("LastUseTime", used - 2 * DAY);
        assertEquals("Used for 2 days, 5.0 MB of junk cleaned in total", ((TextView) home().findViewById(R.id.tip)).getText().toString());
        // A use on the next day adds one.
        s.setLong("LastUseTime", System.currentTimeMillis() - DAY - HOUR);
        assertEquals("Used for 3 days, 5.0 MB of junk cleaned in total", ((TextView) home().findViewById(R.id.tip)).getText().toString());

        // Once the last clean is more than three days old (3 days and 1 hour here), the tip
        // switches from the usage text to the reminder, counting whole days.
        s.setLong("LastCleanTime", System.currentTimeMillis() - 3 * DAY - HOUR);
        assertEquals("No clean for 3 days. Time to clean up!", ((TextView) home().findViewById(R.id.tip)).getText().toString());
    }

    @Test
    public void h5DrawerEntriesOpenTheirScreensAndUpdateChecks() throws Exception
    {
        ActMain a = home();
        // Drawer entries are reached through the three-dot button, followed by a 1 s run so the
        // drawer is fully open before an entry is clicked.
        UISlideMenuLayout menu = a.findViewById(R.id.slideMenu);
        int[] entries = {R.id.settings, R.id.about, R.id.advice};
        Class<?>[] screens = {ActSettings.class, ActAboutUs.class, ActUserAdvice.class};
        for (int i = 0; i < 3; i++)
        {
            // Each pass reopens the drawer, because the previous pass closed it.
            a.findViewById(R.id.actionThreeDot).performClick();
            run(1000);
            assertTrue(menu.isDrawerVisible());
            a.findViewById(entries[i]).performClick();
            assertNull(started(a));                          // only after the drawer has closed
            // After another second the drawer is closed and the deferred launch has happened, so
            // started() now returns the entry's screen.
            run(1000);
            assertFalse(menu.isDrawerVisible());
            assertEquals(screens[i].getName(), started(a));
        }

        // The server offers version 2: onCreate's check shows the update dialog, and so does Update.
        assertTrue(PhoneHost.waitFor(() -> ShadowDialog.getShownDialogs().size() == 1, 10000));
        // Opens the drawer again to reach Update; its check must add a second dialog whose title
        // is the UpdateLatest string.
        a.findViewById(R.id.actionThreeDot).performClick();
        run(1000);
        a.findViewById(R.id.update).performClick();
        assertTrue(PhoneHost.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2, 10000));
        // Reads the title from the most recent dialog, the one Update produced.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.popTitle);
        assertEquals(a.getString(R.string.UpdateLatest), title.getText().toString());
    }

    @Test
    public void h6BackClosesTheDrawerThenQuitsOnASecondPressWithin1600ms() throws Exception
    {
        ActMain a = home();
        // One ACTION_UP back event is reused for every press below.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Other keys neither warn nor quit.
        for (int i = 0; i < 2; i++)
            a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // With the drawer open, the first back press only closes it and shows no quit warning.
        a.findViewById(R.id.actionThreeDot).performClick();
        run(1000);
        a.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        run(1000);
        assertFalse(((UISlideMenuLayout) a.findViewById(R.id.slideMenu)).isDrawerVisible());
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the drawer closed, the next back press shows the press-again toast and starts the
        // 1600 ms window.
        a.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(a.getString(R.string.press_back_again_to_quit), ShadowToast.getTextOfLatestToast());
        // Sleeping 1700 ms lets the window lapse, so the following press counts as a new first
        // press and does not finish; the press right after it falls inside that press's window and
        // finishes the screen.
        Thread.sleep(1700);
        a.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertFalse(a.isFinishing());
        a.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerStartsFullyClosedAtItsOwnWidth() throws Exception
    {
        UISlideMenuLayout menu = home().findViewById(R.id.slideMenu);
        // Child 2 of the slide menu layout is the drawer.
        View drawer = menu.getChildAt(2);
        // The drawer's width is the menu width times 0.7805, truncated to int.
        assertEquals((int) (menu.getWidth() * 0.7805f), drawer.getWidth());
        // The drawer is translated left by its full width, so none of it is on screen, and the
        // offset percentage reads 0.
        assertEquals(-drawer.getWidth(), drawer.getTranslationX(), 0f);
        assertEquals(0f, menu.getDrawerOffsetPercentage(), 0f);
    }

    @Test
    public void broughtToFrontLaunchClosesAtOnceWithoutCrashing()
    {
        // Only create() runs, with FLAG_ACTIVITY_BROUGHT_TO_FRONT set; the screen must already be
        // finishing after onCreate, and destroy() then checks that tearing down a screen that
        // skipped its normal setup does not throw.
        ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class,
                new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void tipAndHistoryShowUnderADeviceLocaleWithOtherDigits() throws Exception
    {
        Locale device = Locale.getDefault();
        // Switches the JVM default locale to Arabic; the finally block restores it so later tests
        // keep the original locale.
        Locale.setDefault(new Locale("ar"));
        try
        {
            CleanResult.Node n = new CleanResult.Node();
            // Adds a big-file node of 2L<<30 = 2,147,483,648 bytes to the history so both the tip
            // and the history screen have a size to format.
            n.lSize = 2L << 30;
            AppMain.getInstance().getEngine().getHistory().nodes.put(Cmn.GARBAGE_TYPE.BIGFILE, n);
            assertTrue(((TextView) home().findViewById(R.id.tip)).getText().toString().startsWith("Used for 1 day"));
            ActHistoricalOccupancy h = Robolectric.buildActivity(ActHistoricalOccupancy.class).setup().get();
            run(100);
            // The history screen's text2 being visible shows it rendered its content under this
            // locale.
            assertEquals(View.VISIBLE, h.findViewById(R.id.text2).getVisibility());
        }
        finally
        {
            Locale.setDefault(device);
        }
    }
}
