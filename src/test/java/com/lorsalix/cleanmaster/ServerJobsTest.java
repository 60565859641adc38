/*
 * Robolectric tests that drive the app's server-facing jobs against the local stub server and then
 * check what those jobs left behind: stored settings, an update dialog and installer intent, files
 * in the server's data directory, and emptied local tables. A class-wide server holding only the
 * ad config runs before the app starts. Most tests then call PhoneHost.withServer(), which also
 * sets PhoneHost.serverData, and the served helper reads from that directory.
 * startUpStoresTheServedAdConfig skips withServer and relies on the start-up fetch from the
 * class-wide server. After each test the screens' refresh threads are stopped, and the server goes
 * down after the class.
 */
package com.lorsalix.cleanmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Extern.CrashHandler;
import com.lorsalix.cleanmaster.adx.AdxSDK;
import com.lorsalix.cleanmaster.adx.GDTSDK;
import com.lorsalix.cleanmaster.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;

/** N1-N5: the jobs that talk to the servers, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
    // As on a phone, the servers are up before the app starts (the start-up ad config check and
    // crash dump upload use the default server URL). Each test's withServer() restarts it fresh.
    @BeforeClass
    public static void serverUpBeforeStart() throws Exception
    {
        // The config keeps its relative path inside the temporary directory, so the server answers
        // at version/android/adconfig.json; the source path is resolved against the working
        // directory.
        Path dir = Files.createTempDirectory("stubserver");
        Path cfg = Paths.get("version/android/adconfig.json");
        Files.createDirectories(dir.resolve(cfg).getParent());
        Files.copy(Paths.get("stubs/server/data").resolve(cfg), dir.resolve(cfg));
        StubServer.start(PhoneHost.PORT, dir.toFile());
    }

    /**
     * Only the screens are stopped here; the server stays up until the class ends.
     */
    @After
    public void tearDown() throws Exception
    {
        PhoneHost.stopScreens();
    }

    @AfterClass
    public static void serverDown()
    {
        PhoneHost.stopServer();
    }

    /**
     * Reads a served file as UTF-8 text from PhoneHost.serverData, so a test must call withServer
     * before using it.
     */
    private static String served(String key) throws Exception
    {
        return new String(Files.readAllBytes(new File(PhoneHost.serverData, key).toPath()), "UTF-8");
    }

    @Test
    public void homeResumeStoresContactInfo() throws Exception
    {
        PhoneHost.withServer();
        Robolectric.buildActivity(ActMain.class).setup();
        // The served file holds pipe-separated fields: group number, group key, then email. trim
        // drops a trailing newline that would otherwise stick to the last field.
        String[] info = served("version/android/feedback.txt").trim().split("\\|");
        Setting s = Setting.getInstance();
        // The email is written asynchronously after home resumes, so the test waits for it. The
        // two fields checked next are expected to be stored by then.
        assertTrue(PhoneHost.waitFor(() -> info[2].equals(s.getString("Email", "")), 5000));
        assertEquals(info[0], s.getString("GroupNo", ""));
        assertEquals(info[1], s.getString("GroupKey", ""));
    }

    @Test
    public void homeOpenOffersTheServedUpdateAndOkOpensTheInstaller() throws Exception
    {
        PhoneHost.withServer();
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        String title = act.getString(R.string.UpdateLatest);
        // Other dialogs may be shown first, so the wait holds until the latest dialog's title
        // equals the UpdateLatest string, for up to 10 s.
        assertTrue(PhoneHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popTitle)).getText().toString()), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        JSONObject update = new JSONObject(served("version/android/update.json"));
        // The served log is HTML, so both sides are compared as the plain text that Html.fromHtml
        // yields.
        assertEquals(Html.fromHtml(update.getString("log")).toString(),
                ((TextView) dialog.findViewById(R.id.popDesc)).getText().toString());

        // OK installs and then ends the process: the exit is stopped here.
        System.setSecurityManager(new SecurityManager()
        {
            // Every other permission check passes, which includes the setSecurityManager(null)
            // call in the finally block.
            @Override public void checkPermission(Permission perm) {}
            // System.exit inside the click handler now throws instead of ending the test JVM, and
            // the catch below swallows that exception.
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try
        {
            dialog.findViewById(R.id.popPositive).performClick();
        }
        catch (SecurityException expected) {}
        finally
        {
            // Removing the manager lets later code exit and change security settings normally.
            System.setSecurityManager(null);
        }
        Intent install;
        // Skips any activities started before the installer. If no ACTION_VIEW intent was started,
        // getNextStartedActivity yields null and the test fails on install.getAction().
        do
            install = shadowOf(act).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(install.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Byte equality shows that the app downloaded the whole served package and pointed the
        // installer at that local copy.
        assertArrayEquals(Files.readAllBytes(new File(PhoneHost.serverData, update.getString("apk")).toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void noUpdateIsOfferedWhenNotNewerOrWhenItsPackageIsMissing() throws Exception
    {
        PhoneHost.withServer();
        Application app = RuntimeEnvironment.getApplication();
        File info = new File(PhoneHost.serverData, "version/android/update.json");
        // Two cases: a version equal to Cmn.VERSION, and version 9 whose package file is absent
        // from the server data.
        for (String json : new String[] {"{\"version\": " + Cmn.VERSION + ", \"apk\": \"version/android/update/cleaner_v2.apk\"}",
                "{\"version\": 9, \"apk\": \"version/android/update/gone.apk\"}"})
        {
            Files.write(info.toPath(), json.getBytes("UTF-8"));
            Cmn.appCheckAndUpdateAsync(app);
            // Joining the check thread by its name makes each case finish before update.json is
            // overwritten for the next one.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("AppCheckAndUpdateThread"))
                    t.join();
        }
        // Neither case may broadcast anything or leave a downloaded gone.apk behind.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertFalse(new File(Cmn.DOWNLOAD_PATH + "gone.apk").exists());
    }

    @Test
    public void startUpStoresTheServedAdConfig() throws Exception
    {
        Setting s = Setting.getInstance();
        // The expected values come from the source stub data, because serverData is not set in
        // this test.
        JSONObject cfg = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/version/android/adconfig.json")), "UTF-8"));
        // Index 1 of the screen ad list is the entry compared with the gdt settings.
        JSONObject gdtScreen = cfg.getJSONObject("ad_screen").getJSONArray("ad_list").getJSONObject(1);
        assertTrue(PhoneHost.waitFor(() -> gdtScreen.optString("ad_unit_id").equals(s.getString("AD_gdt_APP_SEAT_SCREEN", "")), 5000));
        assertEquals(gdtScreen.getString("app_key"), s.getString("AD_gdt_APP_KEY", ""));
        // The banner unit id and max_invalid_times are checked on static fields, not on stored
        // settings.
        assertEquals(cfg.getJSONObject("ad_banner").getJSONArray("ad_list").getJSONObject(0).getString("ad_unit_id"), AdxSDK.ADID_BANNER);
        JSONObject plat = cfg.getJSONObject("ad_plat_config");
        assertEquals(plat.getJSONObject("adx_sdk").getInt("weight"), s.getInt("adx_weight", -1));
        assertEquals(plat.getJSONObject("gdt_sdk").getInt("max_invalid_times"), GDTSDK.max_invalid_times);
        assertEquals(cfg.getJSONObject("ad_banner").getLong("min_interval"), s.getLong("AD_min_interval_banner", -1));
    }

    @Test
    public void commitUploadsTheStatRowsAsSqliteAndEmptiesTheTable() throws Exception
    {
        PhoneHost.withServer();
        String device = AppMain.getInstance().getDeviceID().toString();
        File dir = new File(PhoneHost.serverData, "stat");
        // The lambda stores its result in this array, so the file found by the last successful
        // poll stays available after the wait.
        final File[] upload = new File[1];
        // LogicThread commits 3 s after a first start.
        assertTrue(PhoneHost.waitFor(() -> (upload[0] = uploadWith(dir, device)) != null, 10000));
        // The upload is named by 36 hexadecimal characters and dashes, in the shape of a UUID,
        // followed by .sqlite.
        assertTrue(upload[0].getName().matches("[0-9a-f-]{36}\\.sqlite"));
        // After the commit, the local stat database must hold no rows left for this device.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Cmn.STATDB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT * FROM stat WHERE stat_instance_key=?", new String[] {device}))
        {
            assertEquals(0, c.getCount());
        }
        db.close();
    }

    /**
     * Returns the first uploaded database whose first stat row for the instance key has a stat_key
     * starting with "Device.". Returns null when the directory is missing (listFiles gives null)
     * or no file matches. Each database is closed in finally, even when it is returned.
     */
    private static File uploadWith(File dir, String instanceKey)
    {
        File[] uploads = dir.listFiles((d, name) -> name.endsWith(".sqlite"));     // not the server's temp file
        for (File f : uploads == null ? new File[0] : uploads)
        {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = db.rawQuery("SELECT stat_key FROM stat WHERE stat_instance_key=?", new String[] {instanceKey}))
            {
                if (c.moveToNext() && c.getString(0).startsWith("Device."))
                    return f;
            }
            finally
            {
                db.close();
            }
        }
        return null;
    }

    @Test
    public void crashDumpIsUploadedOnceByItsHashAndRemoved() throws Exception
    {
        PhoneHost.withServer();
        new File(Cmn.CRASHDUMP_PATH).mkdirs();
        // An empty file in the dump directory checks that empty files are not sent but are still
        // removed.
        File empty = new File(Cmn.CRASHDUMP_PATH + "empty.txt");
        empty.createNewFile();

        assertTrue(new CrashHandler().handleException(new IllegalStateException("boom")));

        File[] dumps = new File(PhoneHost.serverData, "crashdump").listFiles();
        assertEquals(1, dumps.length);     // the dump and last.txt are the same text; empty files are not sent
        String text = new String(Files.readAllBytes(dumps[0].toPath()), "UTF-8");
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        // The expected name is "v" plus Cmn.VERSION plus "_" plus the uppercase hex MD5 of the
        // dump's UTF-8 text, ending in ".txt".
        StringBuilder md5 = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
            md5.append(String.format("%02X", b));
        assertEquals("v" + Cmn.VERSION + "_" + md5 + ".txt", dumps[0].getName());
        // After the upload, the dump directory is empty, including empty.txt.
        assertEquals(0, new File(Cmn.CRASHDUMP_PATH).list().length);
    }
}
