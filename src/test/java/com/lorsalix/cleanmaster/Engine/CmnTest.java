/*
 * Checks static helpers in Cmn: storage size text, path depth, regexp keys in a sorted map, UTF-8
 * string streams, the device id file, the file crypt and a localised label. The plain Application
 * in Config keeps the app's own startup out of these tests.
 */
package com.lorsalix.cleanmaster.Engine;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CmnTest
{
    @Test
    public void storageSizeHasDotDecimalAndMatchingUnit()
    {
        Locale def = Locale.getDefault();
        // German writes decimals with a comma, so the expected dot shows that the text does not
        // follow the default locale; the finally block restores it.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            // 12 MiB plus 300 KiB: 12 + 300/1024 ≈ 12.29, shown with one decimal as 12.3.
            long l = 12 * 1024 * 1024 + 300 * 1024;
            assertEquals("12.3 MB", Cmn.getStorageSize(l, true));
            assertEquals(12.3f, Float.parseFloat(Cmn.getStorageSize(l, false)), 0.001f);
            assertEquals("MB", Cmn.getStorageUnit(l));
            assertEquals("512 B", Cmn.getStorageSize(512, true));
            // 2L << 30 is 2,147,483,648 bytes, exactly 2 in steps of 1024.
            assertEquals("2 GB", Cmn.getStorageSize(2L << 30, true, true));
            assertEquals("2.0", Cmn.getStorageSize(2L << 30, false, false));
        }
        finally
        {
            Locale.setDefault(def);
        }
    }

    @Test
    public void pathDepthIsBelowTheRootForRelativeAndAbsolutePaths()
    {
        // Depth counts folders below the root: a trailing slash and a file name both give 2, and
        // the root alone gives 0.
        assertEquals(2, Cmn.getPathDepth("a/b/"));
        assertEquals(2, Cmn.getPathDepth(Cmn.SDCARD_PATH + "a/b/"));
        assertEquals(2, Cmn.getPathDepth(Cmn.SDCARD_PATH + "a/b/c.log"));
        assertEquals(0, Cmn.getPathDepth(Cmn.SDCARD_PATH));
    }

    @Test
    public void regexpKeysSortBeforeTheBoundAndMatchWithPrefix()
    {
        TreeMap<String, Integer> keys = new TreeMap<String, Integer>();
        keys.put("REGEXP:a/[0-9]+/", 1);
        keys.put("REGEXP:z.*\\.tmp", 2);
        keys.put("a/plain/", 3);
        // REGEXP_PERFIX_LAST sorts after both regexp keys, so ceilingKey lands on the first plain
        // key; the range from "REGEXP:" up to it holds just the two regexp keys.
        String bound = keys.ceilingKey(Cmn.REGEXP_PERFIX_LAST);
        assertEquals("a/plain/", bound);
        assertEquals(2, keys.subMap("REGEXP:", true, bound, false).size());

        assertTrue(Cmn.isUrlMatchByRegExp("a/123/x.log", "REGEXP:a/[0-9]+/"));
        assertFalse(Cmn.isUrlMatchByRegExp("a/b/x.log", "REGEXP:a/[0-9]+/"));
        // Keeps the literal folders in front of the first regex part.
        assertEquals("a/", Cmn.toExtractPath("a/[0-9]+/"));
        assertEquals("gif", Cmn.getFileExt("dcim/x.GIF"));
        // The dot in a folder name is not an extension, and extensions come back in lower case.
        assertEquals("", Cmn.getFileExt("a.b/noext"));
    }

    @Test
    public void stringStreamRoundTrip() throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        Cmn.streamWriteStringUtf8(dos, "缓存 cache");
        // The empty string must round trip too, and the int written after both strings shows that
        // each read takes only its own bytes.
        Cmn.streamWriteStringUtf8(dos, "");
        dos.writeInt(7);

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
        assertEquals("缓存 cache", Cmn.streamReadStringUtf8(dis));
        assertEquals("", Cmn.streamReadStringUtf8(dis));
        assertEquals(7, dis.readInt());
    }

    @Test
    public void deviceIdRoundTrip() throws Exception
    {
        // The save writes into APP_PATH, which may not exist yet in a fresh sandbox.
        new File(Cmn.APP_PATH).mkdirs();
        UUID uuid = UUID.randomUUID();
        Cmn.saveDeviceID(uuid);
        assertEquals(uuid, Cmn.loadDeviceID());
    }

    @Test
    public void toolFileCryptRoundTripsAndKeepsTheFileWhenNoCopyIsWritten() throws Exception
    {
        File f = new File(Cmn.APP_PATH, "crypt.txt");
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), "tool data".getBytes("UTF-8"));
        byte[] key = "Hello World!".getBytes("UTF-8");
        // Two passes with the same key give the text back, so a pass undoes the one before it.
        Cmn.toolFileCrypt(f.getPath(), key);
        Cmn.toolFileCrypt(f.getPath(), key);
        assertEquals("tool data", new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));

        // A leftover that can't be removed where the copy goes: nothing is written, the file stays.
        assertTrue(new File(f.getPath() + ".crypted", "left").mkdirs());
        Cmn.toolFileCrypt(f.getPath(), key);
        assertEquals("tool data", new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void garbageTypeLabelsAreLocalised()
    {
        assertEquals("视频", Cmn.getGarbageTypeString(RuntimeEnvironment.getApplication(), Cmn.GARBAGE_TYPE.VIDEO));
    }
}
