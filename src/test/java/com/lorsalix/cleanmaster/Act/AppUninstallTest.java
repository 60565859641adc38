/*
 * Robolectric tests of the app uninstall screen. setUp registers three fake packages with the
 * shadow package manager, waits for background support data, opens the activity and waits for its
 * package scan to finish; each test then drives the list through clicks, swipes, key events and
 * package broadcasts. Uninstalls are observed as ACTION_DELETE intents that the activity starts,
 * and dialogs and toasts are checked through their Robolectric shadows.
 */
package com.lorsalix.cleanmaster.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AppMgr.AppInfoGetter;
import com.lorsalix.cleanmaster.PhoneHost;
import com.lorsalix.cleanmaster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppUninstallTest
{
    private Application app;
    private ActAppUninstall act;
    private ListView list;

    @Before
    public void setUp() throws Exception
    {
        PhoneHost.phone();
        app = RuntimeEnvironment.getApplication();
        add("com.example.notes", "Notes", 0, 3 << 20);
        // Sizes are in bytes: 40 << 20 is 41943040, which listsAppsBySizeWithTabs expects to read
        // as 40.0 MB.
        add("com.example.game", "Game", 0, 40 << 20);
        // FLAG_SYSTEM makes Settings the one system app, which the tests expect to appear under
        // the system tab and to be refused for uninstall without root.
        add("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, 12 << 20);
        // The support data (critical apps) loads in the background at start-up.
        assertTrue(PhoneHost.waitFor(() -> AppMain.getInstance().getEngine().isCriticalApp("com.android.settings"), 10000));
        // setup() takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        act = Robolectric.buildActivity(ActAppUninstall.class, new Intent(app, ActAppUninstall.class)).setup().get();
        list = act.findViewById(R.id.listView);
        // The scan thread clears its callbacks when it has delivered every package.
        assertTrue(PhoneHost.waitFor(() -> AppInfoGetter.getInstance().callBackArrayList.isEmpty(), 10000));
        // Lets main-thread work posted during the scan run before any test reads the rows.
        idle();
    }

    /**
     * Registers an installed package whose label and code size the screen shows; FLAG_INSTALLED is
     * always added to the given flags.
     */
    private void add(String pkg, String label, int flags, long size)
    {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        PackageStats st = new PackageStats(pkg);
        st.codeSize = size;
        shadowOf(app.getPackageManager()).addPackage(pi, st);
    }

    /**
     * Advances the paused main looper by 300 ms, running every task due in that window, delayed
     * ones included.
     */
    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Only attached child views are searched, so a row scrolled off screen, or an app not listed
     * in the current tab, gives null.
     */
    private View row(String name)
    {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    /**
     * Labels in on-screen order, from top to bottom.
     */
    private List<String> names()
    {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        return out;
    }

    private String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Packages sent to the system uninstaller (started from worker threads), sorted. */
    private List<String> deletes(int n) throws Exception
    {
        List<String> out = new ArrayList<>();
        // Polls every 20 ms for up to 5 s until n intents have been seen; each started activity
        // must be ACTION_DELETE, and the scheme-specific part of data such as
        // "package:com.example.notes" is the package name.
        for (long end = System.currentTimeMillis() + 5000; out.size() < n && System.currentTimeMillis() < end; Thread.sleep(20))
            for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; out.add(i.getData().getSchemeSpecificPart()))
                assertEquals(Intent.ACTION_DELETE, i.getAction());
        // Sorted because the worker threads may start the deletes in any order.
        Collections.sort(out);
        return out;
    }

    private void swipeLeft(View v)
    {
        long t = SystemClock.uptimeMillis();
        // Five pixels above the view's bottom edge, in the view's own coordinates.
        float y = v.getHeight() - 5;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        // x steps through 275, 250, ... 50, a 250 px drag to the left over 100 ms.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 25, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, y, 0));
        idle();
    }

    @Test
    public void listsAppsBySizeWithTabs()
    {
        // Sorted by size, largest first: Game 40 MB, Settings 12 MB, Notes 3 MB.
        assertEquals(List.of("Game", "Settings", "Notes"), names());
        View game = row("Game");
        assertEquals("40.0 MB", text(game, R.id.size));
        assertNotNull(((ImageView) game.findViewById(R.id.icon)).getDrawable());
        // The test expects text2 hidden on a personal app's row and shown on the system app's row.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.text2).getVisibility());
        assertEquals(View.VISIBLE, row("Settings").findViewById(R.id.text2).getVisibility());

        act.findViewById(R.id.tabSystem).performClick();
        idle();
        assertEquals(List.of("Settings"), names());
        act.findViewById(R.id.tabAll).performClick();
        idle();
        // Swiping left from the all tab lands on the tab that lists only the two non-system apps.
        swipeLeft(act.findViewById(R.id.tabStrip));
        assertEquals(List.of("Game", "Notes"), names());
    }

    @Test
    public void rowButtonUninstallsPersonalAppAndRefusesSystemApp() throws Exception
    {
        // Without root, a system app's row button only shows a toast; no confirmation dialog
        // opens.
        row("Settings").findViewById(R.id.action).performClick();
        assertEquals(act.getString(R.string.ActAppUninstall_UninstallNoRootAccess), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        row("Notes").findViewById(R.id.action).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Notes", text(d.getWindow().getDecorView(), R.id.popTitle));
        // Confirming sends exactly one delete request, for the row's package.
        d.findViewById(R.id.popPositive).performClick();
        assertEquals(List.of("com.example.notes"), deletes(1));
    }

    @Test
    public void multiSelectUninstallsEachChosenAppAndCancelOrBackLeavesSelection() throws Exception
    {
        View confirm = act.findViewById(R.id.confirmLayout);
        TextView button = act.findViewById(R.id.uninstall);
        // A system app without root enters selection mode unticked.
        row("Settings").performLongClick();
        idle();
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("Uninstall (0)", button.getText().toString());
        // Count trace: Game ticked by a row click makes 1, Notes by its checkbox 2, Settings is
        // refused with a toast so it stays 2, Notes off gives 1, Notes on again 2.
        row("Game").performClick();
        row("Notes").findViewById(R.id.checkbox).performClick();
        row("Settings").performClick();
        assertEquals(act.getString(R.string.ActAppUninstall_UninstallNoRootAccess), ShadowToast.getTextOfLatestToast());
        assertEquals("Uninstall (2)", button.getText().toString());
        row("Notes").performClick();
        assertEquals("Uninstall (1)", button.getText().toString());
        row("Notes").performClick();

        // The button opens a dialog listing the two ticked apps; confirming closes selection mode
        // and requests both deletes.
        button.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("2 apps are selected.", text(d.getWindow().getDecorView(), R.id.popDesc));
        assertEquals(2, ((ListView) d.findViewById(R.id.listView)).getAdapter().getCount());
        d.findViewById(R.id.popPositive).performClick();
        idle();
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(List.of("com.example.game", "com.example.notes"), deletes(2));

        // Long-clicking a personal app enters selection mode with that app already ticked.
        row("Game").performLongClick();
        assertEquals("Uninstall (1)", button.getText().toString());
        // Cancel leaves selection mode and brings back the per-row action button.
        act.findViewById(R.id.cancel).performClick();
        idle();
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.VISIBLE, row("Game").findViewById(R.id.action).getVisibility());
        row("Game").performLongClick();
        // Back closes selection mode instead of finishing the activity.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, confirm.getVisibility());
        assertFalse(act.isFinishing());
    }

    @Test
    public void removalTakesRowOutAndEmptyTabSaysSo()
    {
        // A real removal, without EXTRA_REPLACING, drops the row and shows a toast with the app's
        // label.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.settings")));
        idle();
        assertEquals("Settings was uninstalled", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Game", "Notes"), names());

        act.findViewById(R.id.tabSystem).performClick();
        idle();
        TextView none = act.findViewById(R.id.noAppTxt);
        // Once the system tab is empty, the empty-tab message replaces the list and names the tab.
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("No apps under \"System\"", none.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void twoScansAtOnceEachDeliverEveryAppOnce() throws Exception
    {
        List<String> all = new ArrayList<>();
        // The expected list is every package the shadow manager reports, not only the three added
        // in setUp.
        for (PackageInfo p : app.getPackageManager().getInstalledPackages(0))
            all.add(p.packageName);
        Collections.sort(all);
        // Thread-safe lists, because the callbacks run on the scan threads while the test thread
        // reads the lists afterwards.
        List<List<String>> got = List.of(new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>());
        // The second scan starts while the first waits for its first package size.
        for (List<String> out : got)
            AppInfoGetter.getInstance().getApkInfo(new AppInfoGetter.AppInfoCallBack()
            {
                public void onCallBack(ActAppUninstall.AppInfo info) { out.add(info.strPackageName); }
            });
        // Each callback is removed once its scan finishes, so an empty list means both scans are
        // done.
        assertTrue(PhoneHost.waitFor(() -> AppInfoGetter.getInstance().callBackArrayList.isEmpty(), 10000));
        for (List<String> out : got)
        {
            // Sorting the copy makes order irrelevant, while a duplicate or missing package still
            // changes the list and fails the equality check.
            List<String> sorted = new ArrayList<>(out);
            Collections.sort(sorted);
            assertEquals(all, sorted);
        }
    }

    @Test
    public void aTapWithATwitchAfterASwipeStillReachesTheRow()
    {
        View strip = act.findViewById(R.id.tabStrip);
        // After the swipe the personal tab shows, so Notes is listed and its row button is laid
        // out.
        swipeLeft(strip);
        View action = row("Notes").findViewById(R.id.action);
        int[] s = new int[2], b = new int[2];
        strip.getLocationInWindow(s);
        action.getLocationInWindow(b);
        // The button's centre in the strip's coordinates: its window position minus the strip's,
        // plus half its size.
        float x = b[0] - s[0] + action.getWidth() / 2f, y = b[1] - s[1] + action.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 3 px move, small enough to count as a tap rather than a new swipe.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 3, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 3, y, 0));
        idle();
        // The tap reached the row button, which opened the uninstall dialog for Notes.
        assertEquals("Notes", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.popTitle));
    }

    @Test
    public void updateOfAListedAppKeepsItsRow()
    {
        // EXTRA_REPLACING marks the removal as part of an update, so the row stays and no toast
        // appears.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Game", "Settings", "Notes"), names());
    }
}
