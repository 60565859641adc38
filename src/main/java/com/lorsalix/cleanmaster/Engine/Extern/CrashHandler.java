/*
 * Records uncaught exceptions and then ends the process. The constructor installs the instance as
 * the process-wide default handler and keeps the previous one. On a crash, handleException writes
 * the stack trace to the crash dump folder, bumps and flushes the crash counter, and calls
 * uploadAllCrashDumpToOSS, which in release builds uploads each distinct dump once and deletes the
 * local files. The previous handler is called only when handleException returns false, and the
 * process is killed in both cases.
 */
package com.lorsalix.cleanmaster.Engine.Extern;

import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Stat.Stat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.TreeSet;
import java.util.UUID;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The default handler that was installed before this one; it may itself be an earlier
     * CrashHandler.
     */
    private Thread.UncaughtExceptionHandler m_DefaultHandler = null;

    public CrashHandler() {
        m_DefaultHandler = ThreadEx.getDefaultUncaughtExceptionHandler();
        ThreadEx.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex)) {
            if (m_DefaultHandler != null) {
                m_DefaultHandler.uncaughtException(thread, ex);
            }
        }

        // Runs after either path, so the crashed process does not continue.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    public boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ex.printStackTrace(new PrintStream(stream));
        String strThrowStack = new String(stream.toByteArray());

        Log.e("CrashDump", strThrowStack);

        // False is returned only for a null throwable or for a dump folder that cannot be created;
        // in those cases the earlier handler gets the crash.
        File crashdumpPath = new File(Cmn.CRASHDUMP_PATH);
        if (!crashdumpPath.exists()) {
            if (!crashdumpPath.mkdirs()) {
                return false;
            }
        }

        // Two copies are written: a versioned file with a random UUID so that dumps do not
        // overwrite each other, and last.txt, which holds the newest trace.
        Cmn.saveStringToFile(Cmn.CRASHDUMP_PATH + "v" + Cmn.VERSION + "_" + UUID.randomUUID().toString() + ".txt", strThrowStack);
        Cmn.saveStringToFile(Cmn.CRASHDUMP_PATH + "last.txt", strThrowStack);

        AppMain global = AppMain.getInstance();
        if (global != null) {
            Stat stat = global.getStat();
            if (stat != null) {
                stat.counter("App.Crash");
                // Flushed at once because the process is killed right after this method returns.
                stat.flush();
            }
        }

        uploadAllCrashDumpToOSS();

        return true;
    }

    public static void uploadAllCrashDumpToOSS() {
        // Outside release builds the dumps stay on disk.
        if (!Cmn.RELEASE_VERSION) return;

        File crashDumpPath = new File(Cmn.CRASHDUMP_PATH);
        File[] crashDumpFiles = crashDumpPath.listFiles();

        if (crashDumpFiles == null) {
            return;
        }

        try {
            TreeSet<String> crashDumpHash = new TreeSet<String>();

            for (File file : crashDumpFiles) {
                FileInputStream fileStream = new FileInputStream(file);
                // A file with no readable bytes is deleted without being uploaded.
                if (fileStream.available() <= 0) {
                    if (!file.delete()) {
                        Log.e("CrashHandlerException", "Can't delete local crash file");
                        continue;
                    }
                    continue;
                }

                // The hash names the upload, so equal traces map to the same remote name instead
                // of to their UUID-based local names.
                MessageDigest md = MessageDigest.getInstance("MD5");
                if (md == null) {
                    continue;
                }

                byte[] buf = new byte[1024 * 100];
                int count = 0;

                while ((count = fileStream.read(buf)) != -1) {
                    md.update(buf, 0, count);
                }

                byte[] md5 = md.digest();
                if (md5 == null) {
                    continue;
                }

                String strCrashHash = "";

                int max = md5.length;
                for (int i = 0; i < max; i++) {
                    byte bt = md5[i];
                    // The & 0x0F is needed because bytes are signed: 0xA3 is -93, -93 >> 4 is -6,
                    // and -6 & 0x0F is 10, which gives 'A'; the low nibble 3 gives '3', so the
                    // pair becomes "A3".
                    int nHHex = (bt >> 4) & 0x0F;
                    int nLHex = bt & 0x0F;

                    if (nHHex >= 10) {
                        strCrashHash += (char)(nHHex - 10 + 'A');
                    } else {
                        strCrashHash += (char)(nHHex + '0');
                    }

                    if (nLHex >= 10) {
                        strCrashHash += (char)(nLHex - 10 + 'A');
                    } else {
                        strCrashHash += (char)(nLHex + '0');
                    }
                }


                // Deduplicates within one pass: the UUID file and last.txt written for the same
                // crash have equal content, so only one of them is uploaded, yet both are deleted
                // below.
                if (!crashDumpHash.contains(strCrashHash)) {
                    Cmn.uploadFileToUrl(
                            "crashdump/v" + Cmn.VERSION + "_" + strCrashHash + ".txt",
                            true,
                            file.getAbsolutePath(),
                            null);
                    crashDumpHash.add(strCrashHash);
                }

                if (!file.delete()) {
                    Log.e("CrashHandlerException", "Can't delete local crash file");
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole pass; files not yet reached stay on disk for a later
            // call.
            Log.e("CrashHandlerException", Cmn.getStackTrace(e));
        }
    }
}
