/*
 * Checks a file's type from its leading bytes rather than its name. Each method reads a fixed
 * number of bytes with one read, closes the stream, and compares those bytes with a fixed
 * signature. A missing file, a shorter read or any exception yields false.
 */
package com.lorsalix.cleanmaster.Engine;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class FileTypeLookup {
    private static final String TAG_EXCEPTION = "CleanMaster.Exception";

    public static boolean isFilePNG(String filePath) {
        try {
            File f = new File(filePath);
            FileInputStream fStream = new FileInputStream(f);

            byte[] buf = new byte[4];

            try {
                // An empty file makes read return -1, and any count other than 4 counts as not
                // PNG.
                if (fStream.read(buf) != 4) {
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG_EXCEPTION, Cmn.getStackTrace(e));
                return false;
            } finally {
                // Closed before the comparison, so the result is decided on bytes already in
                // memory.
                fStream.close();
            }

            if (buf[0] == (byte)0x89 &&
                    buf[1] == (byte) 0x50 &&
                    buf[2] == (byte) 0x4E &&
                    buf[3] == (byte) 0x47) {
                return true;
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, Cmn.getStackTrace(e));
            return false;
        }
    }

    public static boolean isFileJPEG(String filePath) {
        try {
            File f = new File(filePath);
            FileInputStream fStream = new FileInputStream(f);

            byte[] buf = new byte[3];

            try {
                // A file shorter than three bytes, including an empty one where read returns -1,
                // is reported as not JPEG.
                if (fStream.read(buf) != 3) {
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG_EXCEPTION, Cmn.getStackTrace(e));
                return false;
            } finally {
                fStream.close();
            }

            if (buf[0] == (byte)0xFF &&
                    buf[1] == (byte) 0xD8 &&
                    buf[2] == (byte) 0xFF) {
                return true;
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, Cmn.getStackTrace(e));
            return false;
        }
    }
}
