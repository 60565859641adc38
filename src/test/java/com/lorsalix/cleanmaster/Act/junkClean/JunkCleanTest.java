/*
 * End-to-end Robolectric tests of the junk-clean screen. Each test lays out sized files under the
 * emulated storage root and opens the screen, either directly or through the intent the home
 * screen sends, then waits for the scan to end. It then reads the grouped expandable list, toggles
 * check boxes, answers pop-up dialogs and checks the disk, toasts and the summary intent a clean
 * produces. The helpers share one order: files first, then open(), and only then list(), group()
 * and the view readers, because the list is filled by the scan. setUp empties the storage root
 * before every test, so each test sees only the files it creates.
 */
package com.lorsalix.cleanmaster.Act.junkClean;

import static com.lorsalix.cleanmaster.Engine.Cmn.GARBAGE_TYPE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.CallBack;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Engine;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.PhoneHost;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICheckBox;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIOccupancyView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIStorageSizeTextView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;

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
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanTest
{
    /**
     * Robolectric's application; used to build intents and to register the lifecycle hook in
     * open().
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates, or truncates, a file at the storage root plus rel, making parent directories first;
     * setLength gives it the size without writing content, so even 11 MiB costs no real data. rel
     * is appended directly, so it carries no leading separator. A size of 0 yields an empty file
     * that later code overwrites.
     */
    private static File file(String rel, long size) throws Exception
    {
        File f = new File(Cmn.SDCARD_PATH + rel);
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(size); }
        return f;
    }

    /** A camera photo big enough to be shrunk, its path in mixed case as a camera names it. */
    public static File photo() throws Exception
    {
        // Created through file() so its directories exist before the encoder writes into it.
        File f = file("DCIM/Camera/IMG_20240315_101010.jpg", 0);
        // Random noise compresses poorly, so the JPEG stays large enough to shrink; the fixed seed
        // makes the same bytes on every run, and c5 checks the length drops after a clean.
        BufferedImage img = new BufferedImage(1600, 1600, BufferedImage.TYPE_INT_RGB);
        Random rnd = new Random(1);
        for (int y = 0; y < 1600; y++)
            for (int x = 0; x < 1600; x++)
                img.setRGB(x, y, rnd.nextInt());
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** A valid package named "Weather Now", made by aapt as the build makes the app's. */
    private static File weatherNowApk() throws Exception
    {
        // file() is used here for its parent directories; the empty file is deleted before the
        // tool writes the package to that path.
        File m = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml"), apk = file("Download/WeatherNow.apk", 0);
        Files.writeString(m.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.weathernow\">"
                + "<application android:label=\"Weather Now\"/></manifest>");
        apk.delete();
        // The build must exit with status 0 or the test fails; -I supplies framework resources so
        // the android:label attribute resolves, and inheritIO sends the tool's output to the test
        // log.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", m.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start().waitFor());
        return apk;
    }

    /**
     * Deletes depth first, so each directory is already empty when its own delete runs; dir itself
     * is kept. listFiles gives null for a plain file or a missing path, which ends the recursion.
     */
    private static void wipe(File dir)
    {
        File[] fs = dir.listFiles();
        if (fs != null)
            for (File f : fs) { wipe(f); f.delete(); }
    }

    /** Files of no junk kind that keep a scan busy for a while. */
    private static void filler() throws Exception
    {
        // 4000 files of 10 bytes spread over 80 directories by n % 80; for example n = 165 lands
        // in data/d5/f165.dat.
        for (int n = 0; n < 4000; n++)
            file("data/d" + n % 80 + "/f" + n + ".dat", 10);
    }

    @Before
    public void setUp() throws Exception
    {
        // Leaves the storage root in place but empties it, so files from an earlier test are never
        // scanned.
        wipe(new File(Cmn.SDCARD_PATH));
        PhoneHost.phone();
    }

    @After
    public void tearDown() throws Exception
    {
        PhoneHost.tearDown();
    }

    /** The intent that home sends from its first row (id 0) or from the view with that id. */
    private static Intent fromHome(int id) throws Exception
    {
        // PhoneHost.withServer() is called before home is built; setup() then runs create, start
        // and resume.
        PhoneHost.withServer();
        ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class).setup();
        ActMain home = c.get();
        (id == 0 ? ((ListView) home.findViewById(R.id.listView)).getChildAt(0) : home.findViewById(id)).performClick();
        // Home goes to the background, as under the screen it opens.
        c.pause().stop();
        // Drains the activities home started, skipping any whose class name contains "GDT", and
        // returns the first other one, or null when none is left.
        Intent i;
        while ((i = shadowOf(home).getNextStartedActivity()) != null && i.getComponent().getClassName().contains("GDT"));
        return i;
    }

    /**
     * Opens the screen with the app's intent and waits for the scan's end. The scan runs mostly while
     * setup() runs the main looper: the probe runs at each text of the topic line, then at each turn
     * of the wait.
     */
    private ActJunkClean open(Intent i, Consumer<ActJunkClean> probe) throws Exception
    {
        // onActivityPostCreated fires after the screen's onCreate, so the topic view exists and
        // the watcher is attached before setup() goes on to start the scan's visible phase.
        Application.ActivityLifecycleCallbacks hook = new Application.ActivityLifecycleCallbacks()
        {
            public void onActivityPostCreated(Activity a, Bundle b)
            {
                if (a instanceof ActJunkClean)
                    ((TextView) a.findViewById(R.id.topic)).addTextChangedListener(new TextWatcher()
                    {
                        public void beforeTextChanged(CharSequence s, int st, int c, int n) {}
                        public void onTextChanged(CharSequence s, int st, int b, int c) { probe.accept((ActJunkClean) a); }
                        public void afterTextChanged(Editable s) {}
                    });
            }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        };
        // Registered only around this one build; unregistering keeps an earlier probe from
        // attaching to a screen opened later in the same test, as c7 does.
        app.registerActivityLifecycleCallbacks(hook);
        ActJunkClean a = Robolectric.buildActivity(ActJunkClean.class, i).setup().get();
        app.unregisterActivityLifecycleCallbacks(hook);
        // The scan counts as ended when the stop view is GONE; the probe runs on every poll, and
        // the test fails if this takes more than 30 s.
        assertTrue(PhoneHost.waitFor(() -> { probe.accept(a); return a.findViewById(R.id.stopActView).getVisibility() == View.GONE; }, 30000));
        // Runs main-thread work still queued, such as toasts and list updates, before the caller
        // asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private ActJunkClean open() throws Exception
    {
        return open(new Intent(app, ActJunkClean.class), a -> {});
    }

    private static ExpandableListAdapter list(Activity a)
    {
        return ((ExpandableListView) a.findViewById(R.id.expandableListView)).getExpandableListAdapter();
    }

    /**
     * Finds a group by comparing its title with the type's display string, building each group
     * view afresh; returns -1 when the type has no group, which tests use as an absence check.
     */
    private static int group(Activity a, Cmn.GARBAGE_TYPE t)
    {
        for (int g = 0; g < list(a).getGroupCount(); g++)
            if (text(groupView(a, g), R.id.text1).equals(Cmn.getGarbageTypeString(a, t)))
                return g;
        return -1;
    }

    private static View groupView(Activity a, int g)
    {
        // A null convert view makes the adapter build a new view on every call, so reads reflect
        // its current state; tests therefore fetch the view again after each click.
        return list(a).getGroupView(g, false, null, a.findViewById(R.id.expandableListView));
    }

    private static View childView(Activity a, Cmn.GARBAGE_TYPE t, int c)
    {
        return list(a).getChildView(group(a, t), c, false, null, a.findViewById(R.id.expandableListView));
    }

    private static long size(Activity a, Cmn.GARBAGE_TYPE t)
    {
        // Reads the byte count the size view is set to rather than its formatted text.
        return ((UIStorageSizeTextView) groupView(a, group(a, t)).findViewById(R.id.text2)).getTarget();
    }

    private static UICheckBox box(View v)
    {
        return v.findViewById(R.id.checkbox);
    }

    private static String text(Activity a, int id)
    {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String cleanLabel(Activity a, long size)
    {
        // Expected clean-button text: the prefix, one space, then the size with its unit.
        return a.getString(R.string.ActJunkClean_CleanButtonPrefix) + " " + Cmn.getStorageSize(size, true);
    }

    private static void click(int id)
    {
        // Pop-ups are dialogs, so clicks go to the latest one shown.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** An installed app with a cache, the owner of the support data's chat paths. */
    public static void appWithCache()
    {
        // Adds an installed package labelled "Chat" with a 4096-byte cache to Robolectric's
        // package manager; c6 counts these 4096 bytes in the cleaned total.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.tencent.mm";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        PackageStats stats = new PackageStats(chat.packageName);
        stats.cacheSize = 4096;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(chat, stats);
    }

    /** Confirms a clean of what is selected and returns the summary intent the screen starts. */
    private static Intent clean(ActJunkClean a) throws Exception
    {
        // The first click only opens the confirm dialog; the clean starts on its positive button.
        a.findViewById(R.id.cleanActView).performClick();
        click(R.id.popPositive);
        // The screen finishes once the clean ends; the next started activity is the summary,
        // carrying the result under "bundle" and "result".
        assertTrue(PhoneHost.waitFor(a::isFinishing, 30000));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void c1_scanFromHome() throws Exception
    {
        file("a.gif", 3000);
        // 11 << 20 is 11 MiB, large enough to be grouped as BIGFILE.
        file("big.bin", 11 << 20);
        file("music/song.mp3", 200000);
        file("tencent/ams/ad.dat", 5000);
        filler();
        // Starts from home's first list row and checks that it leads to this screen.
        Intent i = fromHome(0);
        assertEquals(ActJunkClean.class.getName(), i.getComponent().getClassName());
        List<String> topics = new ArrayList<>();
        List<Long> banner = new ArrayList<>();
        // One-element array so the lambda can update it; it keeps the highest progress seen during
        // the scan.
        int[] progress = {0};
        ActJunkClean a = open(i, s -> {
            topics.add(text(s, R.id.topic));
            banner.add(((UIStorageSizeTextView) s.findViewById(R.id.count)).getTarget());
            progress[0] = Math.max(progress[0], ((ProgressBar) s.findViewById(R.id.progressV)).getProgress());
        });
        // A positive peak shows the progress bar moved, and a topic naming a filler path shows
        // per-file text was published.
        assertTrue(progress[0] > 0);
        assertTrue(topics.stream().anyMatch(t -> t.startsWith(a.getString(R.string.Engine_ScanFile) + "data/d")));
        assertEquals(a.getString(R.string.Tip_ScanEnd), ShadowToast.getTextOfLatestToast());
        // Groups by type, largest first; the banner counts up to their sum.
        long sum = 0, last = Long.MAX_VALUE;
        for (int g = 0; g < list(a).getGroupCount(); g++)
        {
            long s = ((UIStorageSizeTextView) groupView(a, g).findViewById(R.id.text2)).getTarget();
            assertTrue(s <= last);
            // Assigns s to last, then adds it; the next group must not be larger.
            sum += last = s;
        }
        assertEquals(11 << 20, size(a, BIGFILE));
        assertEquals(200000, size(a, MUSIC));
        assertEquals(5000, size(a, AD));
        assertEquals(3000, size(a, GIF));
        assertEquals("(1)", text(groupView(a, group(a, GIF)), R.id.count));
        // The first banner reading is below the final sum, so the banner rose during the scan.
        assertTrue(banner.get(0) < sum);
        assertEquals(sum, ((UIStorageSizeTextView) a.findViewById(R.id.count)).getTarget());
        assertEquals(Cmn.getStorageUnit(sum), text(a, R.id.unit));
    }

    @Test
    public void c2_stopKeepsPartialResult() throws Exception
    {
        file("a.gif", 3000);
        // Holds the group count seen while the stop view was still visible; the assignment is
        // skipped once it is gone.
        int[] found = {0};
        ActJunkClean a = open(new Intent(app, ActJunkClean.class), s -> {
            View stop = s.findViewById(R.id.stopActView);
            // Stops the scan at the first probe that sees at least one group; after that the stop
            // view is hidden, so no second click happens.
            if (stop.getVisibility() == View.VISIBLE && (found[0] = list(s).getGroupCount()) > 0)
                stop.performClick();
        });
        assertEquals(a.getString(R.string.Tip_ScanCanceled), ShadowToast.getTextOfLatestToast());
        assertTrue(found[0] > 0);
        // The final list has exactly the groups present at the stop, so the partial result is kept
        // and nothing is added afterwards.
        assertEquals(found[0], list(a).getGroupCount());
    }

    @Test
    public void c3_selectTriStateAndPhotoQuestion() throws Exception
    {
        file("a.gif", 3000);
        file("b.gif", 4000);
        file("tencent/ams/ad.dat", 5000);
        file("baidunetdisk/a.dat", 300);
        file("sina/weibo/w.dat", 100);
        photo();
        ActJunkClean a = open();
        // Critical items (GIFs, one of the leftovers) start unchecked; the rest is selected.
        long sel = size(a, AD) + size(a, PICTURE_PHOTO) + 100;
        assertEquals(cleanLabel(a, sel), text(a, R.id.cleanActView));
        assertFalse(box(groupView(a, group(a, GIF))).isChecked());
        assertTrue(box(groupView(a, group(a, UNINSTALL_REMAIN))).isHalfChecked());
        // Child 0 adds 4000, the b.gif size, so the larger GIF is listed first.
        box(childView(a, GIF, 0)).performClick();
        UICheckBox g = box(groupView(a, group(a, GIF)));
        // A partly checked group reports both checked and half checked.
        assertTrue(g.isChecked() && g.isHalfChecked());
        assertEquals(cleanLabel(a, sel + 4000), text(a, R.id.cleanActView));
        box(childView(a, GIF, 1)).performClick();
        g = box(groupView(a, group(a, GIF)));
        assertTrue(g.isChecked() && !g.isHalfChecked());
        // Clicking the fully checked group unchecks every child and restores the label to sel.
        g.performClick();
        assertFalse(box(childView(a, GIF, 0)).isChecked() || box(childView(a, GIF, 1)).isChecked());
        assertEquals(cleanLabel(a, sel), text(a, R.id.cleanActView));
        // The first uncheck of a photo asks; "no" keeps it, "yes" unchecks it and asks no more.
        box(childView(a, PICTURE_PHOTO, 0)).performClick();
        assertEquals(a.getString(R.string.ActJunkClean_UnCheckPhotoCompressTipTitle), text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.popTitle));
        click(R.id.popNegative);
        assertTrue(box(childView(a, PICTURE_PHOTO, 0)).isChecked());
        box(childView(a, PICTURE_PHOTO, 0)).performClick();
        click(R.id.popPositive);
        assertFalse(box(childView(a, PICTURE_PHOTO, 0)).isChecked());
        assertEquals(cleanLabel(a, sel - size(a, PICTURE_PHOTO)), text(a, R.id.cleanActView));
        // After the "yes", checking and unchecking again must show no new dialog, so the latest
        // dialog stays this one.
        Dialog asked = ShadowDialog.getLatestDialog();
        box(childView(a, PICTURE_PHOTO, 0)).performClick();
        box(childView(a, PICTURE_PHOTO, 0)).performClick();
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertFalse(box(childView(a, PICTURE_PHOTO, 0)).isChecked());
    }

    @Test
    public void c4_itemDetails() throws Exception
    {
        file("tencent/ams/ad.dat", 5000);
        file("tencent/ams/x/b.dat", 6000);
        file("sina/weibo/w.dat", 100);
        ActJunkClean a = open();
        View row = childView(a, AD, 0);
        row.performClick();
        View pop = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(text(row, R.id.text1), text(pop, R.id.popTitle));
        assertEquals(Cmn.getStorageSize(11000, true), text(pop, R.id.size));
        assertEquals("2 files", text(pop, R.id.count));
        // Several files: their paths unfold in a list.
        pop.findViewById(R.id.expandMark).performClick();
        ListView paths = pop.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, paths.getVisibility());
        assertEquals(Cmn.SDCARD_PATH + "tencent/ams/ad.dat", text(paths.getAdapter().getView(0, null, paths), R.id.text1));
        assertEquals(2, paths.getAdapter().getCount());
        click(R.id.popPositive);
        // A leftover names the app it was left by; its one path shows at once.
        childView(a, UNINSTALL_REMAIN, 0).performClick();
        pop = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("1 file", text(pop, R.id.count));
        assertEquals(Cmn.SDCARD_PATH + "sina/weibo/w.dat", text(pop, R.id.path));
        assertTrue(text(pop, R.id.popDesc).contains(text(pop, R.id.popTitle)));
    }

    @Test
    public void c5_cleanRemovesTheCheckedOnly() throws Exception
    {
        File ad = file("tencent/ams/ad.dat", 5000), gif = file("a.gif", 3000), song = file("music/song.mp3", 200000), pic = photo(), apk = weatherNowApk();
        // Taken before the clean so the compressed length can be compared with it.
        long picSize = pic.length();
        appWithCache();
        ActJunkClean a = open();
        // These groups must be present so the checks below cover cached apps, music and photos.
        assertTrue(group(a, APPCACHE) >= 0 && group(a, MUSIC) >= 0 && group(a, PICTURE_PHOTO) >= 0);
        // Packages and app caches show under their apps' names.
        assertEquals("Weather Now", text(childView(a, NOTINSTALLED_APK, 0), R.id.text1));
        assertEquals("Chat", text(childView(a, APPCACHE, 0), R.id.text1));
        // Opens the confirm dialog; the hold callback is registered before the confirmation so it
        // is in place when the clean begins.
        a.findViewById(R.id.cleanActView).performClick();
        // The clean is held at its start, so that it can be paused while it runs.
        CountDownLatch begun = new CountDownLatch(1), go = new CountDownLatch(1);
        Engine eg = AppMain.getInstance().getEngine();
        CallBack hold = new CallBack()
        {
            // Runs on the engine's thread: it signals the start, then blocks until the test
            // releases it, so the pause click lands while the clean is held.
            public void onBegin(Engine e, int t, Param p) { begun.countDown(); try { go.await(); } catch (InterruptedException x) {} }
            public void onPause(Engine e, int t, Param p) {}
            public void onResume(Engine e, int t, Param p) {}
            public void onEnd(Engine e, int t, Param p, boolean b) {}
            public boolean onDispatchAble(Engine e, int t, Object o) { return false; }
            public void onProgress(Engine e, int t, Param p, String s, long i, long n) {}
            public void onTextNotify(Engine e, int t, Param p, String s) {}
            public void onResultChanged(Engine e, int t, Param p, Result r) {}
            public void onFinish(Engine e, int t, Param p, Result r) {}
        };
        eg.registCallBack(hold);
        click(R.id.popPositive);
        // Blocks the test until the clean has reached its begin callback.
        begun.await();
        TextView pause = a.findViewById(R.id.stopActView);
        pause.performClick();
        assertEquals(a.getString(R.string.ActJunkClean_Resume), pause.getText().toString());
        go.countDown();
        // The condition is never true, so this only lets 500 ms pass for the paused state to
        // settle.
        PhoneHost.waitFor(() -> false, 500);
        assertEquals(a.getString(R.string.Tip_CleanPaused), ShadowToast.getTextOfLatestToast());
        // The ad file still exists, so the pause took effect before any deletion.
        assertTrue(ad.exists());
        pause.performClick();
        assertTrue(PhoneHost.waitFor(a::isFinishing, 30000));
        eg.unregistCallBack(hold);
        assertEquals(a.getString(R.string.Tip_CleanEnd), ShadowToast.getTextOfLatestToast());
        // Checked items are gone, the GIF (unchecked by default) and the song are kept, and the
        // photo is rewritten smaller instead of being deleted.
        assertFalse(ad.exists() || apk.exists());
        assertTrue(gif.exists() && song.exists());
        assertTrue(pic.exists() && pic.length() > 0 && pic.length() < picSize);
        assertEquals(0, list(a).getGroupCount());
        CleanResult res = (CleanResult) shadowOf(a).getNextStartedActivity().getBundleExtra("bundle").getSerializable("result");
        // The summary result lists exactly the four types that were cleaned.
        assertEquals(Set.of(AD, PICTURE_PHOTO, APPCACHE, NOTINSTALLED_APK), res.nodes.keySet());
    }

    @Test
    public void c6_summary() throws Exception
    {
        file("tencent/ams/ad.dat", 5000);
        file("tencent/ams/b.dat", 6000);
        // A third file in a separate group; with the two ad files and the 4096-byte cache the
        // total is 5000 + 6000 + 7000 + 4096 = 18000 + 4096.
        file("tencent/micromsg/cache/c.dat", 7000);
        appWithCache();
        // The group settings feed the link on the summary; the link's data must end with the key
        // set here.
        Setting.getInstance().setString("GroupNo", "123456");
        Setting.getInstance().setString("GroupKey", "k1");
        Intent i = clean(open());
        CleanResult res = (CleanResult) i.getBundleExtra("bundle").getSerializable("result");
        assertEquals(18000 + 4096, res.lCleanSize);
        ActCleanFinished f = Robolectric.buildActivity(ActCleanFinished.class, i).setup().get();
        String size = Cmn.getStorageSize(res.lCleanSize, true);
        assertEquals(size, text(f, R.id.cleanedSize));
        assertEquals(String.format(f.getString(R.string.ActCleanFinished_ResultDesc), size, res.lCleanCount), text(f, R.id.cleanedDesc));
        // Rows are added after setup, so the count is polled for up to 3 s before it is asserted.
        PhoneHost.waitFor(() -> ((ViewGroup) f.findViewById(R.id.cleanListLayout)).getChildCount() == 3, 3000);
        ViewGroup rows = f.findViewById(R.id.cleanListLayout);
        assertEquals(3, rows.getChildCount());
        // Rows by size: the cache (7000), the ads (11000 in two files) first.
        assertEquals(Cmn.getGarbageTypeString(f, AD), text(rows.getChildAt(0), R.id.type));
        // Arguments are the file count, the size without its unit, and the unit alone.
        assertEquals(String.format(f.getString(R.string.ActCleanFinished_ResultItem), 2, Cmn.getStorageSize(11000, false), Cmn.getStorageUnit(11000)), text(rows.getChildAt(0), R.id.desc));
        assertEquals(View.VISIBLE, f.findViewById(R.id.clean_tips).getVisibility());
        Spanned link = (Spanned) ((TextView) f.findViewById(R.id.cleanedDesc3)).getText();
        // Invokes the text's first clickable span directly, as a tap on the link would.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(f.findViewById(R.id.cleanedDesc3));
        assertTrue(shadowOf(f).getNextStartedActivity().getDataString().endsWith("k1"));
    }

    @Test
    public void c7_history() throws Exception
    {
        file("tencent/ams/ad.dat", 5000);
        file("a.gif", 3000);
        // Only the ad file is cleaned, since GIFs start unchecked, so the history records 5000
        // bytes and a.gif stays for the second open.
        clean(open());
        // A new start reads the history back from the engine's settings file.
        AppMain.getInstance().getEngine().loadHistory();
        Intent i = fromHome(R.id.historicalLayout);
        ActHistoricalOccupancy h = Robolectric.buildActivity(ActHistoricalOccupancy.class, i).setup().get();
        // The history text is filled after setup, so it is polled before the check.
        PhoneHost.waitFor(() -> !text(h, R.id.text1).isEmpty(), 3000);
        assertEquals(String.format(h.getString(R.string.ActHistoricalOccupancy_HistoricalCleanDesc), Cmn.getStorageSize(5000, true)), text(h, R.id.text1));
        // Below the threshold the benefit line stays hidden.
        assertEquals(View.GONE, h.findViewById(R.id.text2).getVisibility());
        // The caption of the junk screen leads there too.
        ActJunkClean a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.action).getVisibility());
        a.findViewById(R.id.action).performClick();
        assertEquals(ActHistoricalOccupancy.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Over 1 GiB cleaned, the benefit line shows.
        Setting.getInstance().setLong("Engine.History.Clean.Size.BIGFILE", 2L << 30);
        Setting.getInstance().setLong("Engine.History.Clean.Count.BIGFILE", 1);
        AppMain.getInstance().getEngine().loadHistory();
        // Built again with the same intent so it reads the reloaded history.
        ActHistoricalOccupancy big = Robolectric.buildActivity(ActHistoricalOccupancy.class, i).setup().get();
        PhoneHost.waitFor(() -> !text(big, R.id.text1).isEmpty(), 3000);
        assertEquals(View.VISIBLE, big.findViewById(R.id.text2).getVisibility());
        assertTrue(text(big, R.id.text2).contains(String.valueOf(Cmn.translateSizeToPhotoCount((2L << 30) + 5000))));
    }

    @Test
    public void c8_nothingToClean() throws Exception
    {
        // Storage is empty, so the scan finds nothing.
        ActJunkClean a = open();
        // Lets a second of delayed main-thread work run before the empty layout is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.clearLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.normalLayout).getVisibility());
        a.findViewById(R.id.historyAction).performClick();
        assertEquals(ActHistoricalOccupancy.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Following the history action also finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void cleanDuringScanKeepsUncheckedItems() throws Exception
    {
        File gif = file("a.gif", 3000);
        appWithCache();
        boolean[] asked = {false};
        // The clean is started from inside the probe, so it runs while the scan is still going.
        ActJunkClean a = open(new Intent(app, ActJunkClean.class), s -> {
            // Waits until both groups exist and uses the flag so the clean is started only once.
            if (!asked[0] && group(s, APPCACHE) >= 0 && group(s, GIF) >= 0)
            {
                asked[0] = true;
                s.findViewById(R.id.cleanActView).performClick();
                click(R.id.popPositive);
            }
        });
        assertTrue(asked[0]);
        assertTrue(PhoneHost.waitFor(a::isFinishing, 30000));
        CleanResult res = (CleanResult) shadowOf(a).getNextStartedActivity().getBundleExtra("bundle").getSerializable("result");
        // Only the checked app cache is cleaned; the GIF, unchecked by default, stays on disk.
        assertEquals(Set.of(APPCACHE), res.nodes.keySet());
        assertTrue(gif.exists());
    }

    /** A photo row shows the photo's own thumbnail in place of the type icon. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoRowShowsItsThumbnail() throws Exception
    {
        photo();
        ImageView icon = childView(open(), PICTURE_PHOTO, 0).findViewById(R.id.icon);
        // The thumbnail is set after the row is built, so the check polls for up to 5 s for a
        // bitmap 128 pixels wide.
        assertTrue(PhoneHost.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 128, 5000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyBarRedrawsNewSharesAfterItsLayout()
    {
        // Built with no intent; the first idle finishes its layout before the proportions change.
        ActHistoricalOccupancy h = Robolectric.buildActivity(ActHistoricalOccupancy.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        UIOccupancyView bar = h.findViewById(R.id.occupancyView);
        // A single share set after layout; the idle that follows must redraw the bar with it.
        bar.setProportions(List.of(new Pair<>(GIF, 1L)));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(b));
        // Samples a pixel a quarter across and halfway down, which must be drawn in GIF's colour.
        assertEquals(bar.getProportionColor(GIF), b.getPixel(b.getWidth() / 4, b.getHeight() / 2));
    }

    private static void tap(View v, float x, float down, float up)
    {
        // Down and up share x but may differ in y; the up comes 50 ms later, and the 200 ms idle
        // runs any click work the views post.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, down, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, up, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void stickyHeaderHitsItsOwnChildAndLeavesListPressesToTheList() throws Exception
    {
        file("a.gif", 3000);
        file("tencent/ams/ad.dat", 5000);
        ActJunkClean a = open();
        UIStickyHeaderExpandableListView list = a.findViewById(R.id.expandableListView);
        // h is one row's height and x a point a third of the way across the list.
        int h = list.getChildAt(0).getHeight(), x = list.getWidth() / 3;
        // A header two rows high, pushed up by the second group: its lower half, a button, shows.
        FrameLayout header = new FrameLayout(a);
        // The header is twice a row high and its button fills the lower row height, so a header
        // pushed up by one row shows only the button.
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * h));
        int[] clicks = {0};
        View button = new View(a);
        button.setOnClickListener(v -> clicks[0]++);
        header.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h, Gravity.BOTTOM));
        list.setOnHeaderUpdateListener(new UIStickyHeaderExpandableListView.HeaderUpdateListener()
        {
            public View createHeaderView() { return header; }
            public void onHeaderUpdate(View v, int g) {}
        });
        shadowOf(Looper.getMainLooper()).idle();
        // b is the top of the second visible row; the header's bottom lining up with it shows the
        // header was pushed up.
        int b = list.getChildAt(1).getTop();
        assertEquals(b, header.getBottom());
        // Presses and releases in the middle of the visible button, which must receive exactly one
        // click.
        tap(list, x, b - h / 2, b - h / 2);
        assertEquals(1, clicks[0]);
        // A press on the second group released on the header opens that group.
        tap(list, x, b + 3, b - 3);
        assertTrue(list.isGroupExpanded(1));
    }
}
