/*
 * Manages installed apps: it measures a package's size through a hidden PackageManager call, kills
 * other running processes, and installs or uninstalls apps either silently through a root shell or
 * by opening the system installer and uninstaller screens. Root access is probed once by
 * getRootAccessRight and cached in two static flags, which every install and uninstall path checks
 * first. Each shell path starts "su", writes commands to its stdin, waits with
 * Cmn.waitThreadComplete, then reads stdout or stderr to decide whether to fall back to the system
 * screen. Shell work and process killing run on ThreadEx workers, and toasts are posted back to
 * the main thread.
 */
package com.lorsalix.cleanmaster.AppMgr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AppMgr
{
    /**
     * Cached root result, meaningful only once s_bGetRootAccessComplete is true;
     * getRootAccessRight writes both at its end, this one first.
     */
    public static boolean   s_bRooted                   = false;
    public static boolean   s_bGetRootAccessComplete    = false;

    // 用单引号包裹shell参数，防止命令注入
    private static String quoteShellArg(String arg)
    {
        // Each embedded single quote becomes '\'' (close the quote, add an escaped quote, reopen),
        // so the shell sees one literal word. Example: a'b becomes 'a'\''b'. A null argument
        // becomes the word null through String.valueOf.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Blocks the calling thread until the stats callback arrives or the reflective call throws. It
     * returns cache plus code plus data bytes, or 0 when the method can't be found, the call
     * throws, the stats report failure, or the stats are null.
     */
    public static long getPackageSize(final Context context, final String packageName)
    {
        // Atomics because the Binder stub's callback runs on a binder thread while the caller
        // spins reading these values.
        final AtomicLong    atomSize    = new AtomicLong(0);
        final AtomicBoolean abComplete  = new AtomicBoolean(false);

        PackageManager pm = context.getPackageManager();
        final int VERSION = Build.VERSION.SDK_INT;

        IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub()
        {
            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
            {
                // Example: cacheSize 2 MB, codeSize 10 MB, dataSize 3 MB gives 15 MB. On failure
                // the size stays 0.
                if( succeeded && pStats != null )
                    atomSize.set(pStats.cacheSize + pStats.codeSize + pStats.dataSize);
                // Set on failure too, so the wait loop below ends in every callback case.
                abComplete.set(true);
            }
        };

        // getPackageSizeInfo is not public API, so it is looked up by reflection. The signature
        // differs by API level: the form with a user id exists on API 17 to 23 only.
        try
        {
            // 反射获得包大小
            if( VERSION > 16 && VERSION < 24 )
            {
                // On API 17 to 23 the method also takes a user id: this process's uid divided by
                // the uid range of one user (100000).
                PackageManager.class
                        .getDeclaredMethod("getPackageSizeInfo", String.class, int.class, IPackageStatsObserver.class)
                        .invoke(pm, packageName, android.os.Process.myUid() / 100000, observer);
            }
            else
            {
                // Outside API 17 to 23, the two-argument form is looked up with getMethod, which
                // only finds public members. If it is absent, the catch below ends the wait and 0
                // is returned.
                PackageManager.class
                        .getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                        .invoke(pm, packageName, observer);
            }
        }
        catch(Exception e)
        {
            Log.e("CleanMaster.Exception", "AppMgr.getPackageSize() exception");
            // No callback will arrive after an exception, so without this flag the wait loop would
            // never end.
            abComplete.set(true);
        }

        // 等待回调完成
        while(abComplete.get() == false);

        // Logged at error level although it only reports the result, together with the API level
        // that chose the branch.
        Log.e("CleanMaster.Exception", "VERSION=" + VERSION + "size=" + atomSize.get());

        // A result of 0 doesn't distinguish an empty package from a size that could not be read.
        return atomSize.get();
    }

    /**
     * The worker kills each running process except this one and those whose first package name
     * contains "launcher". It then shows a toast counting only the killed processes at background
     * importance or above.
     */
    public static void doRAMBoost(final Context context)
    {
        new ThreadEx("doRAMBoost")
        {
            @Override
            public void run()
            {
                // 关闭后台进程
                super.run();
                // getRunningAppProcesses decides which processes are visible to this app, so the
                // list may hold fewer than all running processes.
                ActivityManager amgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procInfoList    = amgr.getRunningAppProcesses();
                int                                         killedCount     = 0;
                for(ActivityManager.RunningAppProcessInfo procInfo : procInfoList)
                {
                    // Only pkgList[0] is tested for "launcher", so a process hosting several
                    // packages is judged by its first one.
                    if(procInfo.pid != android.os.Process.myPid() && procInfo.pkgList[0].contains("launcher") == false)
                    {
                        // restartPackage is called before the process itself is killed by pid.
                        amgr.restartPackage(procInfo.pkgList[0]);
                        android.os.Process.killProcess(procInfo.pid);

                        // 只统计importance值大于等于400的进程
                        if(procInfo.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
                            killedCount++;
                    }
                }

                // 弹Toast提示用户
                final int finalKilledCount = killedCount;
                // The AsyncTask does nothing in the background. It is used only so that
                // onPostExecute shows the toast off this worker thread.
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params) { return null; }
                    @Override
                    protected void onPostExecute(Void result)
                    {
                        Toast ts    = null;
                        super.onPostExecute(result);
                        // A count of zero picks the "already optimal" text. Otherwise the count
                        // fills the format string, so 5 killed processes yields that message with
                        // 5 in it.
                        if( finalKilledCount == 0 )
                        {
                            String str  = context.getResources().getString(R.string.app_process_optimize_tobest);
                            ts  = Toast.makeText(context, str, Toast.LENGTH_SHORT);
                        }
                        else
                        {
                            String str  = context.getResources().getString(R.string.app_process_optimize);
                            ts  = Toast.makeText(context, String.format(str, finalKilledCount), Toast.LENGTH_SHORT);
                        }

                        ts.show();
                    }
                }.execute();
            }
        }.start();
    }

    /**
     * Runs su, asks it to cd into /data/data and exit, and waits up to 3000 ms. Root counts as
     * granted only if the shell finished in time and left nothing readable on stderr. The first
     * result is cached for the life of the process, so granting root later still returns the
     * stored false.
     */
    public static boolean getRootAccessRight()
    {
        // 只获取一次root权限，之后返回缓存的结果
        if(s_bGetRootAccessComplete == true)
            return s_bRooted;

        Process             proc    = null;
        OutputStream        output  = null;
        InputStream         err     = null;
        boolean             bRooted = false;
        DataOutputStream    dos     = null;
        try
        {
            // This blocks the caller for up to three seconds on the first call, including a caller
            // on the UI thread such as installUserAppAsync.
            proc    = Runtime.getRuntime().exec("su");
            output  = proc.getOutputStream();
            dos     = new DataOutputStream(output);
            // /data/data is a protected directory, so a shell that lacks root reports the cd
            // failure on stderr, which is checked below.
            dos.writeBytes("cd /data/data\n");
            dos.writeBytes("exit\n");
            dos.flush();

            // If su is still waiting, for example for the user to answer a grant prompt longer
            // than 3000 ms, the result is false and is cached as such.
            if(Cmn.waitThreadComplete(proc, 3000L) == true)
            {
                err = proc.getErrorStream();
                // available() counts only bytes ready without blocking, so empty stderr at this
                // moment is taken as success.
                if(err.available() == 0)
                    bRooted = true;
            }
        }
        catch(Exception ex)
        {
            Log.e("CleanMaster.Exception", "AppMgr.getRootAccessRight(): Failed to grant root access");
        }
        finally
        {
            try
            {
                if(output != null)
                    output.close();
                if(dos != null)
                    dos.close();
                if(err != null)
                    err.close();
                if(proc != null)
                    proc.destroy();
            }
            catch(IOException ioex){}
        }

        // Stored even when an exception was caught, so one failed probe makes every later call
        // return false without retrying.
        s_bRooted                = bRooted;
        s_bGetRootAccessComplete = true;
        return bRooted;
    }

    /**
     * Without root, it opens the system installer on the calling thread. With root, a worker runs
     * pm install and falls back to the installer screen only when pm printed nothing.
     */
    public static void installUserAppAsync(final File file)
    {
        if(getRootAccessRight() == false)
        {
            Intent intent;
            // On API 14 and above, ACTION_INSTALL_PACKAGE is used with EXTRA_NOT_UNKNOWN_SOURCE.
            // Older versions use ACTION_VIEW with the APK MIME type. NEW_TASK is required because
            // the activity is started from the application object rather than from an Activity.
            if(Build.VERSION.SDK_INT >= 14)
            {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(Uri.fromFile(file));
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppMain.getInstance().startActivity(intent);
            }
            else
            {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                AppMain.getInstance().startActivity(intent);
            }
        }
        else
        {
            new ThreadEx("installAppInRootMode thread")
            {
                @Override
                public void run()
                {
                    super.run();

                    Process proc = null;

                    DataOutputStream dos    = null;
                    DataInputStream dis     = null;
                    try {
                        // -r reinstalls over an existing copy while keeping its data. The path is
                        // quoted so spaces or quotes in it stay one argument.
                        String cmd = "pm install -r " + quoteShellArg(file.getAbsolutePath());
                        proc = Runtime.getRuntime().exec("su");
                        dos = new DataOutputStream(proc.getOutputStream());
                        dis = new DataInputStream(proc.getInputStream());
                        // Sets the library search path for the shell before pm runs.
                        dos.writeBytes("export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n");
                        dos.writeBytes(cmd + "\n");
                        // Flushed before "exit" so the install command reaches the shell before
                        // the request to quit.
                        dos.flush();
                        dos.writeBytes("exit\n");
                        dos.flush();

                        // The wait result is ignored, so stdout is read after up to 16 s whether
                        // or not the shell has exited. The read then blocks until the stream
                        // closes.
                        Cmn.waitThreadComplete(proc, 16000L);

                        // Collects everything pm wrote to stdout, 12 bytes per read, until EOF.
                        int len = 12;
                        byte[] buf = new byte[len];
                        String strInfo = "";
                        while (dis.read(buf) != -1)
                            strInfo += new String(buf);
                        // Any stdout, including an error message from pm, counts as handled. Only
                        // silence falls back to the installer screen.
                        if (TextUtils.isEmpty(strInfo)) {
                            Intent intent;
                            if(Build.VERSION.SDK_INT >= 14)
                            {
                                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                intent.setData(Uri.fromFile(file));
                                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppMain.getInstance().startActivity(intent);
                            }
                            else
                            {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                AppMain.getInstance().startActivity(intent);
                            }

                        }
                    }
                    catch(Exception ex)
                    {
                        Log.e("CleanMaster.Exception", "AppMgr.install(): Failed to install indicated app in root mode");
                    }
                    finally
                    {
                        try
                        {
                            if(dos != null)
                                dos.close();
                            if(dis != null)
                                dis.close();
                            if(proc != null)
                                proc.destroy();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * The root probe runs inside the worker, so neither branch blocks the caller.
     */
    public static void uninstallUserAppAsync(final Context context, final String packageName)
    {
        // 有ROOT权限时静默卸载，否则调用系统卸载界面
        new ThreadEx("uninstallUserAppAsync thread")
        {
            @Override
            public void run()
            {
                super.run();

                Log.e("CleanMaster.Exception", "uninstallUserAppAsync");

                if (AppMgr.getRootAccessRight() == false) {
                    Log.e("CleanMaster.Exception", "Normal uninstall");
                    // The package: URI names the app to ACTION_DELETE, which opens the system
                    // uninstall screen.
                    Uri uri = Uri.parse("package:" + packageName);
                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Started through the application: an Activity's startActivity walks its views, which
                    // only the UI thread may do, and this runs on a worker.
                    context.getApplicationContext().startActivity(intent);
                } else {
                    Log.e("CleanMaster.Exception", "Root uninstall");

                    Process proc = null;

                    DataInputStream dis = null;
                    OutputStream os = null;
                    PrintWriter writer = null;
                    try {
                        proc = Runtime.getRuntime().exec("su");
                        os = proc.getOutputStream();
                        dis = new DataInputStream(proc.getInputStream());
                        writer = new PrintWriter(os);
                        // Each println ends a shell command line. The final flush sends all three
                        // commands at once.
                        writer.println("LD_LIBRARY_PATH=/vendor/lib:/system/lib");
                        writer.println("pm uninstall " + quoteShellArg(packageName));
                        writer.println("exit");
                        writer.flush();

                        // Waits up to 16 s, and the result is not checked before reading stdout.
                        Cmn.waitThreadComplete(proc, 16000L);

                        int len = 12;
                        byte[] buf = new byte[len];
                        String strInfo = "";
                        while (dis.read(buf) != -1)
                            strInfo += new String(buf);
                        // Empty stdout from pm uninstall falls back to the system uninstall screen
                        // for the same package.
                        if (TextUtils.isEmpty(strInfo)) {
                            Log.e("CleanMaster.Exception", "Normal uninstall");
                            Uri uri = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.getApplicationContext().startActivity(intent);
                        }
                    } catch (Exception ex) {
                        Log.e("CleanMaster.Exception", "AppMgr.uninstall(): Failed to uninstall user app in root mode");
                    } finally {
                        try {
                            // Both the raw stream and the PrintWriter wrapping it are closed. Any
                            // exception during cleanup is swallowed, so the worker ends quietly.
                            if (os != null) {
                                os.close();
                            }
                            if (dis != null) {
                                dis.close();
                            }
                            if (writer != null)
                                writer.close();
                            if (proc != null)
                                proc.destroy();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Root is probed once for the whole list. Each package then gets its own su session, so an
     * exception on one package is logged and the loop goes on with the next.
     */
    public static void uninstallUserAppAsyncBatch(final Context context, final List<String> pkgNameList)
    {
        // 批量删除
        new ThreadEx("uninstallUserAppAsyncBatch thread.")
        {
            @Override
            public void run()
            {
                super.run();
                Log.e("CleanMaster.Exception", "uninstallUserAppAsyncBatch");

                boolean   bRootGranted    = AppMgr.getRootAccessRight();
                for(String packageName : pkgNameList)
                {
                    // In root mode, a package whose pm uninstall prints nothing still opens a
                    // system uninstall screen.
                    if(bRootGranted == true)
                    {
                        Process         proc    = null;
                        OutputStream    os      = null;
                        DataInputStream dis     = null;
                        PrintWriter     writer  = null;
                        try
                        {
                            proc = Runtime.getRuntime().exec("su");
                            os   = proc.getOutputStream();
                            dis  = new DataInputStream(proc.getInputStream());
                            writer = new PrintWriter(os);
                            writer.println("LD_LIBRARY_PATH=/vendor/lib:/system/lib");
                            writer.println("pm uninstall " + quoteShellArg(packageName));
                            writer.println("exit");
                            writer.flush();

                            Cmn.waitThreadComplete(proc, 16000L);

                            int len = 12;
                            byte[] buf = new byte[len];
                            String strInfo = "";
                            while(dis.read(buf) != -1)
                                strInfo += new String(buf);
                            if(TextUtils.isEmpty(strInfo))
                            {
                                Uri uri = Uri.parse("package:" + packageName);
                                Intent            intent  = new Intent(Intent.ACTION_DELETE, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.getApplicationContext().startActivity(intent);
                            }
                        }
                        catch(Exception ex)
                        {
                            Log.e("CleanMaster.Exception", "AppMgr.uninstall(): Failed to uninstall user app in root mode");
                        }
                        finally
                        {
                            try
                            {
                                if (os != null)
                                    os.close();
                                if (dis != null)
                                    dis.close();
                                if (writer != null)
                                    writer.close();
                                if (proc != null)
                                    proc.destroy();
                            }
                            catch (Exception e) {}
                        }
                    }
                    else
                    {
                        // Without root, one uninstall screen is started per package, back to back,
                        // and the user confirms each of them.
                        Uri uri                 = Uri.parse("package:" + packageName);
                        Intent            intent  = new Intent(Intent.ACTION_DELETE, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Started through the application: an Activity's startActivity walks its views, which
                        // only the UI thread may do, and this runs on a worker.
                        context.getApplicationContext().startActivity(intent);
                    }
                }
            } // end of run()
        }.start();
    }

    /**
     * Without root, it returns without any message. With root, it remounts /system read-write,
     * runs rm on the given argument, remounts read-only, and shows a toast if anything reached
     * stderr.
     */
    public static void uninstallSystemAppAsync(final Context context, final String packageName)
    {
        // 要删除系统程序必须获取Root权限
        new ThreadEx("uninstallSystemAppAsync thread")
        {
            @Override
            public void run()
            {
                super.run();
                Log.e("CleanMaster.Exception", "uninstallSystemAppAsync");

                boolean   bRootGranted    = AppMgr.getRootAccessRight();
                if( bRootGranted == false )
                    return;

                Process      proc    = null;
                OutputStream os      = null;
                InputStream  ios     = null;
                PrintWriter  writer  = null;
                try
                {
                    Log.e("CleanMaster.Exception", "Root granted, begin uninstall sys app");
                    proc   = Runtime.getRuntime().exec("su");
                    os     = proc.getOutputStream();
                    writer = new PrintWriter(os);
                    // /system is normally mounted read-only, so rm there fails unless it is
                    // remounted writable first.
                    writer.println("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system");
                    // rm treats its argument as a file path, resolved against the shell's working
                    // directory when relative.
                    writer.println("rm " + quoteShellArg(packageName));
                    // Restores the read-only mount even if rm failed, since the shell runs each
                    // line regardless of the previous exit status.
                    writer.println("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system");
                    writer.println("exit");
                    writer.flush();
                    Cmn.waitThreadComplete(proc, 16000L);

                    ios = proc.getErrorStream();
                    // Output from either mount or from rm lands on the same stderr, so a failure
                    // of any of the three commands triggers the toast.
                    if(ios.available() > 0)
                    {
                        showSysAppUninstallFailed(context);
                    }
                }
                catch( Exception ex )
                {
                    Log.e("CleanMaster.Exception", "AppMgr.uninstallSystemApp(): Failed to uninstall system app");
                }
                finally
                {
                    try
                    {
                        if (os != null)
                            os.close();
                        if (writer != null)
                            writer.close();
                        if (ios != null)
                            ios.close();
                        if (proc != null)
                            proc.destroy();
                    }
                    catch (Exception e)
                    {}
                }
            }
        }.start();
    }

    /**
     * The Toast is shown on the main thread, so the calling worker goes on to release the shell.
     */
    private static void showSysAppUninstallFailed(final Context context)
    {
        // Toasts must be created on a thread with a Looper, so the message is posted to the main
        // looper rather than shown from the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getResources().getString(R.string.app_uninstall_sysapp_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Root is checked once, and without it the whole batch is skipped silently. Each package then
     * runs its own remount, rm, remount cycle.
     */
    public static void uninstallSystemAppAsyncBatch(final Context context, final List<String> pkgNameList)
    {
        // 批量卸载系统应用
        new ThreadEx("uninstallSystemAppAsyncBatch thread")
        {
            @Override
            public void run()
            {
                super.run();
                Log.e("CleanMaster.Exception", "uninstallSystemAppAsyncBatch");

                boolean   bRootGranted    = AppMgr.getRootAccessRight();
                if( bRootGranted == false )
                    return;

                // A fresh su session per package means one package's error output can't mark
                // another as failed.
                for(String packageName : pkgNameList)
                {
                    Process      proc    = null;
                    OutputStream os      = null;
                    InputStream  ios     = null;
                    PrintWriter  writer  = null;
                    try
                    {
                        proc   = Runtime.getRuntime().exec("su");
                        os     = proc.getOutputStream();
                        writer = new PrintWriter(os);
                        writer.println("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system");
                        writer.println("rm " + quoteShellArg(packageName));
                        writer.println("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system");
                        writer.println("exit");
                        writer.flush();
                        Cmn.waitThreadComplete(proc, 16000L);

                        ios = proc.getErrorStream();
                        // Each failed package posts its own toast, so several failures queue
                        // several messages on the main thread.
                        if(ios.available() > 0)
                        {
                            showSysAppUninstallFailed(context);
                        }
                    }
                    catch( Exception ex )
                    {
                        Log.e("CleanMaster.Exception", "AppMgr.uninstallSystemApp(): Failed to uninstall system app");
                    }
                    finally
                    {
                        try
                        {
                            // Cleanup per package happens inside the loop, so the shell of one
                            // package is destroyed before the next package starts.
                            if (os != null)
                                os.close();
                            if (writer != null)
                                writer.close();
                            if (ios != null)
                                ios.close();
                            if (proc != null)
                                proc.destroy();
                        }
                        catch (Exception e)
                        {}
                    }

                }

            }}.start();
    }
}
