/*
 * XOR crypting of files and buffers, with a key stream built from the key itself. The byte used at
 * each position is key[(position + rand) % key.length], where rand is the running sum of the key
 * bytes already used. The stream therefore depends only on the key and the positions, not on the
 * data, so running the same call again on its output restores the input. The in-place CryptFile
 * writes a sibling copy through the two-path overload and then swaps it in.
 */
package com.lorsalix.cleanmaster.Engine;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

public class Crypt {
    /**
     * Crypts src in place. It writes src + ".crypted" first, e.g. "a.jpg" then "a.jpg.crypted",
     * and then moves that file over the original. When no complete copy was written, the
     * original is left as it is.
     */
    public static void CryptFile(String src, byte[] key) {
        if (!CryptFile(src, src + ".crypted", key)) {
            return;
        }

        File srcFile = new File(src);
        File dstFile = new File(src + ".crypted");

        try {
            if (srcFile.exists()) {
                if (!srcFile.delete()) {
                    // If the original cannot be deleted, the .crypted copy stays beside it; if it
                    // is deleted but the rename fails, the crypted data remains only under the
                    // .crypted name.
                    return;
                }
            }

            if (!dstFile.renameTo(srcFile)) {
                Log.e("CleanMaster.Exception", "Can't rename crypted file to destination");
            }
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
        }
    }

    /**
     * Example with key {1,2,3,4}: byte 0 uses key[0]=1 and rand becomes 1; byte 1 uses
     * key[(1+1)%4]=key[2]=3 and rand becomes 4; byte 2 uses key[(2+4)%4]=key[2] again.
     */
    public static void CryptBuffer(byte[] src, byte[] key) {
        int rand = 0;
        for (int j = 0; j < src.length; j ++) {
            byte randt = key[(j + rand) % key.length];
            src[j] ^= randt;
            rand += randt;

        }
    }

    /** Returns false when dst could not be written in full. */
    public static boolean CryptFile(String src, String dst, byte[] key) {
        File dstFile = new File(dst);

        // An existing dst is removed first, because opening it with "rw" would keep any tail that
        // is longer than the new content.
        if (dstFile.exists()) {
            if (!dstFile.delete()) {
                return false;
            }
        }

        RandomAccessFile fStream = null;
        RandomAccessFile fTmpStream = null;
        try {
            fStream = new RandomAccessFile(src, "r");
            fTmpStream = new RandomAccessFile(dst, "rw");

            byte[] buffer = new byte[1024 * 1024];
            int nReadCount = 0;

            int rand = 0;
            while ((nReadCount = fStream.read(buffer)) != -1) {
                // Crypt
                int i = 0;
                // j restarts at 0 for each read while rand carries over, so the key stream follows
                // the read boundaries, not only the file offset.
                for (int j = 0; j < nReadCount; j++) {
                    byte randt = key[(i + j + rand) % key.length];
                    buffer[j] ^= randt;
                    rand += randt;
                }

                // Write
                fTmpStream.write(buffer, 0, nReadCount);
            }
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            return false;
        } finally {
            // Close errors are only logged; they do not change the return value.
            if (fStream != null) {
                try {
                    fStream.close();
                } catch (Exception e) {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
            }
            if (fTmpStream != null) {
                try {
                    fTmpStream.close();
                } catch (Exception e) {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
            }
        }
        return true;
    }
}
