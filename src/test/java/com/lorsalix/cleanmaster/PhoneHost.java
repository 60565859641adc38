package com.lorsalix.cleanmaster;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.lorsalix.cleanmaster.Act.ActDeviceInfo;
import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.AppMgr.AppMgr;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host's part for tests and the start: makes Robolectric look like a phone and runs the
 * server stand-in on this machine. All behaviour comes from the app's own classes.
 */
public final class PhoneHost
{
    public static final long STORAGE_TOTAL = 64L << 30, STORAGE_FREE = 20L << 30;
    public static final int PORT = Integer.getInteger("stubPort", StubServer.DEFAULT_PORT);
    public static final String SERVER = "http://127.0.0.1:" + PORT + "/";

    public static File serverData;

    /** Storage, permissions and "not rooted", without the server. */
    public static void phone() throws Exception
    {
        // A mounted card whose root is the one Cmn took at start-up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Cmn.SDCARD_PATH));
        File root = new File(Cmn.SDCARD_PATH);
        root.mkdirs();
        new File(Cmn.APP_PATH).mkdirs();
        for (String path : new String[] {Cmn.SDCARD_PATH, root.getPath(), Environment.getDataDirectory().getPath()})
            ShadowStatFs.registerStats(path, (int) (STORAGE_TOTAL / 4096), (int) (STORAGE_FREE / 4096), (int) (STORAGE_FREE / 4096));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);

        // su exists here and the JVM runs as root: the app's root probe must keep answering "not
        // rooted", or its root paths would run real shell commands on this machine.
        waitFor(() -> AppMgr.s_bGetRootAccessComplete, 5000);
        AppMgr.s_bRooted = false;
        AppMgr.s_bGetRootAccessComplete = true;
    }

    /** The phone plus the server stand-in on a fresh copy of its data, with the app's settings pointing at it. */
    public static void withServer() throws Exception
    {
        phone();
        serverData = Files.createTempDirectory("stubserver").toFile();
        copy(Paths.get("stubs/server/data"), serverData.toPath());
        StubServer.start(PORT, serverData);
        Setting.getInstance().setString("ServerUrl", SERVER);
        Setting.getInstance().setString("FeedbackUrl", SERVER + "dbgatequery?db=feedback&resultfmt=html");
    }

    public static void stopServer()
    {
        StubServer.stop();
    }

    /** After each test: the screens' refresh threads stop, then the server. */
    public static void tearDown() throws InterruptedException
    {
        stopScreens();
        StubServer.stop();
    }

    /**
     * Screens that a test left open keep their refresh threads, which would post into the next
     * test's main looper (where storage is not yet set up): stop them.
     */
    public static void stopScreens() throws InterruptedException
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t instanceof ActMain.ProgressUpdateThread)
                ((ActMain.ProgressUpdateThread) t).setStopCmd();
            else if (t instanceof ActDeviceInfo.DeviceInfoUpdateThread)
                ((ActDeviceInfo.DeviceInfoUpdateThread) t).setStopCmd();
            else
                continue;
            t.join(1000);
        }
    }

    private static void copy(Path from, Path to) throws IOException
    {
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(dst);
                else
                    Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs the main looper until the condition holds or the time is up; true when it holds. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            if (Looper.myLooper() == Looper.getMainLooper())
                shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
