/*
 * Runs the engine end to end on files made under the SD-card root. run registers a CallBack,
 * executes one Param, and pumps the main looper until onEnd counts the latch down, then returns
 * what onFinish stored. file makes a file of a set length. The first test scans, checks which
 * garbage type each file lands in, then cleans with MUSIC held back and checks what is left and
 * the history. The other two tests cover a scan paused at its start and a scan cancelled at once.
 */
package com.lorsalix.cleanmaster.Engine;

import static com.lorsalix.cleanmaster.Engine.Cmn.GARBAGE_TYPE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Act.junkClean.JunkCleanTest;
import com.lorsalix.cleanmaster.PhoneHost;
import com.lorsalix.cleanmaster.Engine.Garbage.Garbage;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageFile;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageGroup;
import com.lorsalix.cleanmaster.Engine.Param.CleanParam;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Param.ScanParam;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.Engine.Result.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
    // Runs one task the way ActJunkClean does and returns what onFinish delivered; lPauseMs > 0
    // pauses it for that long as it begins.
    private static Result run(Engine eg, Param param, Set<Cmn.GARBAGE_TYPE> keep, long lPauseMs) throws Exception
    {
        CountDownLatch end = new CountDownLatch(1);
        // A one-slot array lets the anonymous callback pass the result out.
        Result[] res = new Result[1];
        CallBack cb = new CallBack()
        {
            public void onBegin(Engine e, int t, Param p)
            {
                if (lPauseMs > 0)
                {
                    // Pausing in onBegin and resuming from another thread after lPauseMs makes the
                    // task continue from its very start.
                    e.pause(t);
                    new Thread(() -> { try { Thread.sleep(lPauseMs); } catch (InterruptedException x) {} e.resume(t); }).start();
                }
            }
            public void onPause(Engine e, int t, Param p) {}
            public void onResume(Engine e, int t, Param p) {}
            public void onEnd(Engine e, int t, Param p, boolean b) { end.countDown(); }
            // Returns false for a group whose type is in keep; the clean test uses this to keep
            // the MUSIC files.
            public boolean onDispatchAble(Engine e, int t, Object o) { return !(o instanceof GarbageGroup && keep.contains(((GarbageGroup) o).type)); }
            public void onProgress(Engine e, int t, Param p, String s, long i, long n) {}
            public void onTextNotify(Engine e, int t, Param p, String s) {}
            public void onResultChanged(Engine e, int t, Param p, Result r) {}
            public void onFinish(Engine e, int t, Param p, Result r) { res[0] = r; }
        };
        eg.registCallBack(cb);
        eg.execute(param);
        // App-size answers are posted to the main looper, so it is pumped while the task runs.
        long deadline = System.currentTimeMillis() + 60000;
        // 20 ms waits keep the looper drained between checks; after 60 s the loop gives up and the
        // null check below fails.
        while (!end.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle();
        // Unregistering stops a later run on the same engine from also calling this callback.
        eg.unregistCallBack(cb);
        assertNotNull("task did not finish", res[0]);
        return res[0];
    }

    private static File file(String rel, long size) throws Exception
    {
        File f = new File(Cmn.SDCARD_PATH + rel);
        f.getParentFile().mkdirs();
        // setLength gives the file its size without writing content; a length of 0 leaves it empty
        // for ImageIO to fill.
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(size); }
        return f;
    }

    @Test
    public void scanFindsEachKindAndCleanRemovesTheSelected() throws Exception
    {
        PhoneHost.phone();
        JunkCleanTest.appWithCache();

        Map<String, Cmn.GARBAGE_TYPE> expected = new TreeMap<>();
        expected.put("a.gif", GIF);
        expected.put("big.bin", BIGFILE);
        expected.put("download/x.apk", NOTINSTALLED_APK);   // no package inside: a broken one
        expected.put("music/song.mp3", MUSIC);
        expected.put("documents/report.pdf", DOCUMENT);
        expected.put("backup.zip", COMPRESSED);
        expected.put("tencent/ams/ad.dat", AD);
        expected.put("tencent/micromsg/cache/c.dat", CACHE);   // owner installed
        expected.put("sina/weibo/w.dat", UNINSTALL_REMAIN);    // owner gone
        // 11 << 20 is 11 MiB for big.bin; every other file is 100 bytes.
        for (String rel : expected.keySet())
            file(rel, rel.equals("big.bin") ? 11 << 20 : 100);
        File white = file("tencent/micromsg/weixin/keep.zip", 100);
        // Not the document's: a folder whose name only starts with the document's name.
        File notes = file("documents/report.pdf_files/notes.txt", 100);
        File photo = JunkCleanTest.photo();
        long lPhotoSize = photo.length();
        // A PNG screenshot saved as JPEG would take the name of the picture beside it.
        File png = file("Pictures/Screenshots/Screenshot_20240316.png", 0), twin = file("Pictures/Screenshots/Screenshot_20240316.jpg", 100);
        // Real PNG data made from the photo, which the scan is expected to file as a screenshot.
        ImageIO.write(ImageIO.read(photo), "png", png);
        // Keyed by the path below the root, the same way found is keyed.
        expected.put(photo.getPath().substring(Cmn.SDCARD_PATH_LEN), PICTURE_PHOTO);

        Engine eg = AppMain.getInstance().getEngine();
        ScanResult sr = (ScanResult) run(eg, new ScanParam(), Collections.emptySet(), 0);

        Map<String, Cmn.GARBAGE_TYPE> found = new TreeMap<>();
        // Files outside the SD-card root are left out of found, so the comparison covers only the
        // files made here.
        for (GarbageGroup gg : sr.listGarbageGroup.values())
            for (Garbage g : gg.garbages.values())
                for (GarbageFile f : g.files.values())
                    if (f.strOriginAbsoluteUrl.startsWith(Cmn.SDCARD_PATH))
                        found.put(f.strOriginAbsoluteUrl.substring(Cmn.SDCARD_PATH_LEN), gg.type);
        for (Map.Entry<String, Cmn.GARBAGE_TYPE> e : expected.entrySet())
            assertEquals(e.getKey(), e.getValue(), found.get(e.getKey()));
        assertFalse(found.containsKey("tencent/micromsg/weixin/keep.zip"));
        assertFalse(found.containsKey("documents/report.pdf_files/notes.txt"));
        assertEquals(PICTURE_SCREENSHOT, found.get("Pictures/Screenshots/Screenshot_20240316.png"));
        assertTrue(sr.listGarbageGroup.containsKey(APPCACHE));
        // A photo is expected to free what its compression saves (ratio 4 in the support data).
        assertEquals(lPhotoSize - (long) (lPhotoSize / 4f), sr.listGarbageGroup.get(PICTURE_PHOTO).lExpectCleanSize);

        CleanParam cp = new CleanParam();
        cp.scanres = sr;
        // Cleans the scan just made, with the MUSIC group held back by the callback.
        run(eg, cp, Collections.singleton(MUSIC), 0);

        // Skips the mp3, which was held back, and the jpg photo, which is shrunk in place instead
        // of removed.
        for (String rel : expected.keySet())
            if (!rel.endsWith(".mp3") && !rel.endsWith(".jpg"))
                assertFalse(rel, new File(Cmn.SDCARD_PATH + rel).exists());
        assertTrue(new File(Cmn.SDCARD_PATH + "music/song.mp3").exists());
        assertTrue(white.exists() && notes.exists());
        // The PNG is kept, and the jpg beside it still has its 100 bytes.
        assertTrue(png.exists() && twin.length() == 100);
        assertTrue(photo.exists() && photo.length() > 0 && photo.length() < lPhotoSize);
        // History is keyed by garbage type; only the cleaned types appear in it.
        Map<Cmn.GARBAGE_TYPE, ?> history = eg.getHistory().nodes;
        assertTrue(history.containsKey(GIF) && history.containsKey(PICTURE_PHOTO) && history.containsKey(AD));
        assertFalse(history.containsKey(MUSIC));
    }

    @Test
    public void scanPausedAsItBeginsFindsEveryFileOnResume() throws Exception
    {
        PhoneHost.phone();
        for (int i = 0; i < 12; i++)
            file("a" + i + ".gif", 100);
        ScanResult sr = (ScanResult) run(AppMain.getInstance().getEngine(), new ScanParam(), Collections.emptySet(), 1500);
        // All twelve GIFs are counted even though the scan waited 1500 ms at its start.
        assertEquals(12, sr.listGarbageGroup.get(GIF).lFileCount);
    }

    @Test
    public void scanCancelledRightAfterExecute() throws Exception
    {
        PhoneHost.phone();
        Engine eg = AppMain.getInstance().getEngine();
        // The id from execute is cancelled right away.
        eg.cancel(eg.execute(new ScanParam()));
        // The scan may already wait for app-size answers, which come through the main looper.
        assertTrue("cancelled task did not end", PhoneHost.waitFor(() -> !eg.hasTaskRunning(), 60000));
    }
}
