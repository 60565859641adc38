/*
 * Robolectric tests of the ActMoreFunction list against files served from PhoneHost.serverData
 * under more/. They cover which action each of the five rows offers, the icons and APKs it
 * downloads, the progress bar of a downloading row, the error toast and the launches of installed
 * apps. setUp prepares the server and empties Cmn.DOWNLOAD_PATH, where the screen saves downloads
 * and cached icons, so each test starts with no leftovers. Some tests then seed that directory,
 * the package manager or Setting before open() builds the screen. Rows are read through action(),
 * which maps adapter positions to the children currently on screen.
 */
package com.lorsalix.cleanmaster.Act;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.PhoneHost;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress.UINumberProgressbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** F1-F2: More functions with the server stand-in. Rows: root helper, cloud backup, root toolbox, flash tool, QQ group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreFunctionTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list of the screen last built by open(); action() and the tests read rows from it.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception
    {
        PhoneHost.withServer();
        // Creates the download directory if needed so listFiles() returns an array rather than
        // null, then deletes each file in it.
        new File(Cmn.DOWNLOAD_PATH).mkdirs();
        for (File f : new File(Cmn.DOWNLOAD_PATH).listFiles())
            f.delete();
    }

    @After
    public void tearDown() throws Exception
    {
        PhoneHost.tearDown();
    }

    private void open() throws Exception
    {
        // Builds and sets up the screen and keeps only its list.
        list = Robolectric.buildActivity(ActMoreFunction.class).setup().get().findViewById(R.id.listView);
        // The condition never holds, so this waits out the 300 ms timeout while the screen's first
        // loading runs.
        PhoneHost.waitFor(() -> false, 300);
    }

    private TextView action(int row)
    {
        // Subtracts the first visible position because getChildAt indexes on-screen children, not
        // adapter rows; after scrolling down one row, row 2 is child 1.
        return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.action);
    }

    private String served(String key)
    {
        // Path of a file the server serves under more/, used to compare downloads with their
        // source.
        return new File(PhoneHost.serverData, "more/" + key).getPath();
    }

    private void install(String pkg)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with the shadow package manager so the screen sees it as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void rowsShowServedIconsCachedAndTheirStates() throws Exception
    {
        // Seeds the states: one installed package, two files already in the download directory
        // with one flagged as ever downloaded, and a group key.
        install(app.getString(R.string.Root202PackageName));
        Files.write(new File(Cmn.DOWNLOAD_PATH + app.getString(R.string.WMShuaDownloadName)).toPath(), new byte[] {1});
        Setting.getInstance().setBoolean("WMShuaEverDownloaded", true);
        Files.write(new File(Cmn.DOWNLOAD_PATH + app.getString(R.string.WMRootDownloadName)).toPath(), new byte[] {1});
        Setting.getInstance().setString("GroupKey", "key");
        // The second pass repeats every check with the server stopped, so icons and states must
        // come from what the first pass left on disk.
        for (int visit = 0; visit < 2; visit++)
        {
            open();
            // Waits up to 30 s until row 3 offers Install and row 0's icon is wider than 48 px,
            // meaning the loaded icon is in place.
            assertTrue(PhoneHost.waitFor(() -> app.getString(R.string.APKInstall).equals(action(3).getText().toString())
                    && ((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable().getIntrinsicWidth() > 48, 30000));
            assertEquals(5, list.getAdapter().getCount());
            // Expected action per row as string resource names, resolved with getIdentifier so the
            // comparison uses the localized text.
            String[] states = {"APKOpen", "APKDownload", "APKDownload", "APKInstall", "APKOpen"};
            for (int i = 0; i < 5; i++)
                assertEquals(app.getString(app.getResources().getIdentifier(states[i], "string", app.getPackageName())), action(i).getText());
            // Row 0's icon must match the served PNG pixel for pixel, and a copy must exist in the
            // download directory.
            assertTrue(((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeFile(served("lorsalix_root_helper.png"))));
            assertTrue(new File(Cmn.DOWNLOAD_PATH + "lorsalix_root_helper.png").exists());
            PhoneHost.stopServer();     // the second visit shows the cached icons
        }
    }

    @Test
    public void downloadShowsProgressInTheRowThenOpensTheInstaller() throws Exception
    {
        open();
        // Starts a download on row 1.
        action(1).performClick();
        UINumberProgressbar bar = list.getChildAt(1).findViewById(R.id.progressV);
        int shown = 0;
        Intent installer = null;
        long end = System.currentTimeMillis() + 30000;
        // Runs the main looper one task at a time and samples the bar after each, so intermediate
        // progress values are seen before the install intent appears; gives up after 30 s.
        while (installer == null && System.currentTimeMillis() < end)
        {
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
            shown = Math.max(shown, bar.getProgress());
            installer = shadowOf(app).getNextStartedActivity();
        }
        // The highest value shown must reach 10000 before the installer opens.
        assertEquals(10000, shown);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The installer intent's data is the saved APK's path, which must be the configured
        // download name inside the download directory and hold exactly the served bytes.
        File apk = new File(installer.getData().getPath());
        assertEquals(Cmn.DOWNLOAD_PATH + app.getString(R.string.CloudBackup202DownloadName), apk.getPath());
        assertArrayEquals(Files.readAllBytes(new File(served("lorsalix_cloud_backup.apk")).toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void missingFileOnTheServerToastsTheDownloadError() throws Exception
    {
        // Removes row 2's APK from the server so its download fails.
        new File(served("lorsalix_root_toolbox.apk")).delete();
        open();
        action(2).performClick();
        String error = app.getString(R.string.Tip_DownloadError);
        assertTrue(PhoneHost.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 30000));
        // After the failure the row still offers Download.
        assertEquals(app.getString(R.string.APKDownload), action(2).getText());
    }

    @Test
    public void openRowsOpenTheAppAndTheQqRowJoinsTheGroupWithoutQq() throws Exception
    {
        String pkg = app.getString(R.string.Root202PackageName);
        install(pkg);
        // Adds a MAIN activity resolve result for the package so the app can be launched; its
        // class name is what the click must start.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = pkg;
        main.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).setPackage(pkg), main);
        Setting.getInstance().setString("GroupKey", "key");
        open();

        action(0).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(pkg + ".Main", started.getComponent().getClassName());
        // QQ is not installed: the row stays Open and joins the group (it used to become an Install row for "").
        assertEquals(app.getString(R.string.APKOpen), action(4).getText());
        action(4).performClick();
        // The join intent carries the group key URL-encoded, so k=key appears as k%3Dkey at the
        // end of its data.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("k%3Dkey"));
    }

    /**
     * A 320 by 320 dp screen makes the list short enough to scroll.
     */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void progressStaysOnTheDownloadingRowWhenTheListScrolls() throws Exception
    {
        open();
        action(2).performClick();
        list.scrollListBy(list.getChildAt(1).getTop());   // a row on, before the first progress arrives
        assertEquals(1, list.getFirstVisiblePosition());
        // Indexed by row; only rows 2 and 3 are sampled, through children r-1 because the list
        // sits one row down.
        int[] shown = new int[5];
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(app).getNextStartedActivity() == null && System.currentTimeMillis() < end)
        {
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
            for (int r = 2; r <= 3; r++)
                shown[r] = Math.max(shown[r], ((UINumberProgressbar) list.getChildAt(r - 1).findViewById(R.id.progressV)).getProgress());
        }
        assertEquals(10000, shown[2]);
        // Row 3 now occupies the child slot row 2 held before scrolling, and it must never show
        // progress: the progress follows the row, not the child position.
        assertEquals(0, shown[3]);
    }

    @Test
    public void closingTheScreenEndsItsLoadingThreads() throws Exception
    {
        // Threads alive before the screen exists, so the ones it starts can be told apart.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<ActMoreFunction> c = Robolectric.buildActivity(ActMoreFunction.class).setup();
        PhoneHost.waitFor(() -> false, 1000);
        List<Thread> pool = new ArrayList<>();   // the screen's pool: idle workers wait on its deque
        // New threads whose stack mentions LinkedBlockingDeque are taken as the screen's pool
        // workers; at least one must be found for the check below to mean anything.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("LinkedBlockingDeque"))
                pool.add(t.getKey());
        assertFalse(pool.isEmpty());
        // Running the full pause, stop and destroy sequence must end every pool thread within 5 s.
        c.pause().stop().destroy();
        assertTrue(PhoneHost.waitFor(() -> pool.stream().noneMatch(Thread::isAlive), 5000));
    }
}
