package com.lorsalix.cleanmaster.Engine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Engine.Garbage.Garbage;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageFile;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageGroup;
import com.lorsalix.cleanmaster.Engine.MiddleWare.VideoCompressImplGL;
import com.lorsalix.cleanmaster.Engine.Param.CleanParam;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Param.ScanParam;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.Engine.Result.ScanResult;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.Stat.Stat;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Lifecycle flags are independent: initialize must run before release, and startup must run before
 * shutdown. Scan and clean work can be started through execute regardless of either flag, because
 * execute checks neither of them.
 */
public class Engine
{
    /**
     * Outcome of one compressImage call. It is built only when compression succeeds; every failure
     * path returns null instead. reset puts -1 into each number field, so a field left at -1 means
     * it was never measured.
     */
    static class CompressResult
    {
        public String  strName;
        public long    lSizeCompress;
        public long    lSizeOri;
        public int     nWidthOri;
        public int     nHeightOri;
        public int     nWidthCompress;
        public int     nHeightCompress;

        /**
         * The private constructor means only Engine code can create one; compressImage always
         * calls reset right after construction so the fields start at -1, not 0.
         */
        private CompressResult()
        {
        }

        public void reset()
        {
            strName = null;
            lSizeOri = -1;
            lSizeCompress = -1;
            nWidthOri = -1;
            nHeightOri = -1;
            nWidthCompress = -1;
            nHeightCompress = -1;
        }
    }

    /**
     * Shallow snapshot of the SD card tree, filled by the "FS" thread started in prepare and read
     * by ScanFileThread only to compute scan progress. It is guarded by m_rwFS.
     */
    private static class FS
    {
        public static class FileRecord implements Comparable
        {
            public String strUrl;
            public long   lSize;
            public boolean bDir;

            /**
             * Records are ordered and compared for equality without regard to case. A TreeSet
             * therefore treats "/a/B" and "/a/b" as the same record and keeps only the first one
             * added, and a floor lookup finds a path whatever its case. A null argument or an
             * object of another class throws ClassCastException rather than returning a value.
             */
            @Override
            public int compareTo(Object another)
            {
                if (another == null || !(another instanceof FileRecord))
                    throw new ClassCastException("FileRecord clone can't convert parameter src to current class");

                FileRecord other = (FileRecord)another;

                return strUrl.compareToIgnoreCase(other.strUrl);
            }
        }

        /**
         * Sorted by compareTo, so floor(record) returns the stored record equal to a path
         * (ignoring case) or the nearest one before it.
         */
        public TreeSet<FileRecord> nodes = new TreeSet<FileRecord>();

        /**
         * Zero means the set has not been filled. prepare walks the file tree only while this is
         * zero, and it sets the value before the walk starts.
         */
        public long                lLastUpdateTime;

        /**
         * Clearing the time to zero makes the next prepare run rebuild the node set from scratch.
         */
        public void reset()
        {
            lLastUpdateTime = 0;
            nodes.clear();
        }
    }

    /**
     * One scan or clean run. execute fills param and res before the worker thread starts. The
     * worker, the pause/resume/cancel callers and listener callbacks all share this object, and it
     * stays in m_tasks until the worker finishes.
     */
    static class Task
    {
        public Param        param;
        public Result       res;
        public Engine       eg;

        // Task identify infor
        public int                nTaskID;

        // State
        public AtomicInteger      state                 = new AtomicInteger(TASK_STATE_READY);      // 任务状态
        /**
         * Serializes the state changes made by cancel, pause and resume, and the state read in
         * getTaskState. Worker threads read state directly, without taking this lock.
         */
        public Lock               lrState               = new ReentrantLock();                      // 状态锁
        /**
         * Starts with no permits. resume releases one, pause drains all of them, and paused
         * workers block on it inside taskStateBegin or taskStateCheck.
         */
        public Semaphore          semState              = new Semaphore(0);

        public TaskInfo           tinfo                 = new TaskInfo();

        private Task()
        {
        }
    }

    /**
     * Running totals per garbage type across every clean since the last loadHistory. executeClean
     * adds each run's result to these totals, and saveHistory writes them to Setting.
     */
    public static class History
    {
        public TreeMap<Cmn.GARBAGE_TYPE, CleanResult.Node> nodes = new TreeMap<Cmn.GARBAGE_TYPE, CleanResult.Node>();
    }

    // Constants
    static public final String      TAG                 = "CleanMaster.Engine";
    /**
     * Log tags used by the Log calls below; several calls write the same strings inline instead of
     * using these constants.
     */
    static public final String      TAG_PERF            = "CleanMaster.Perf";
    static public final String      TAG_RESULT          = "CleanMaster.Result";
    static public final String      TAG_EXCEPTION       = "CleanMaster.Exception";
    static public final String      TAG_WORKFLOW        = "CleanMaster.Workflow";

    // Const
    static public final int TASK_STATE_INVALID    = -1;
    /**
     * READY is the initial value of every Task. taskStateBegin moves it to EXECUTING, pause sets
     * PAUSED, resume sets EXECUTING and cancel sets CANCELED. Workers treat only PAUSED and
     * CANCELED specially.
     */
    static public final int TASK_STATE_READY      = 0;
    static public final int TASK_STATE_EXECUTING  = 1;
    static public final int TASK_STATE_PAUSED     = 2;
    static public final int TASK_STATE_CANCELED   = 3;

    // Misc
    private boolean                                 m_bDebugMode;
    /**
     * m_bInitialized is set by initialize and cleared by release. m_bStartuped is set by startup
     * and cleared by shutdown, and release calls shutdown first when it is set.
     */
    private boolean                                 m_bInitialized;
    private boolean                                 m_bStartuped;

    // Callback
    private ReadWriteLock                           m_rwCallBack    = new ReentrantReadWriteLock();
    /**
     * Listeners are keyed by hashCode, so notifications reach them in ascending hashCode order. A
     * second listener whose hashCode equals an existing one is not registered.
     */
    private TreeMap<Integer, CallBack>              m_callbacks     = new TreeMap<>();

    // Device & SDCard
    private ReadWriteLock                           m_rwDevice          = new ReentrantReadWriteLock();
    /**
     * Installed packages keyed by lower-cased package name. getGarbageInfo uses it to decide
     * whether an app that owns an APK or a leftover folder is still installed.
     */
    private Device                                  m_device                              = new Device();

    // File system
    private ReadWriteLock                           m_rwFS          = new ReentrantReadWriteLock();
    /**
     * Filled by prepare's "FS" thread and read by ScanFileThread for progress only; it never
     * decides what is scanned.
     */
    private FS                                      m_fs            = new FS();

    // Resource & Support
    private ReadWriteLock                           m_rwSupport                     = new ReentrantReadWriteLock();
    /**
     * Path rules, extension lists and keyword lists used to classify files. prepare writes them
     * while holding the write lock, and classification and directory pruning read them while
     * holding the read lock.
     */
    private Support                                 m_support                       = new Support();

    private ReadWriteLock                           m_rwResource                    = new ReentrantReadWriteLock();
    /**
     * Icons decoded once by prepare; getGarbageInfo assigns them to results.
     */
    private Resource                                m_resource                      = new Resource();

    // Task data
    private ReadWriteLock                           m_rwTask        = new ReentrantReadWriteLock();
    /**
     * Live tasks by id. A task is added by allocTask and removed by its worker thread when
     * executeScan or executeClean returns, so lookups for a finished id fail with
     * InvalidParameterException.
     */
    private TreeMap<Integer, Task>                  m_tasks         = new TreeMap<>();
    /**
     * Task ids start at 0 and only increase, so an id is never reused within one Engine.
     */
    private AtomicInteger                           m_lastTaskID    = new AtomicInteger();

    // Execute threads
    private ReadWriteLock                           m_rwThds        = new ReentrantReadWriteLock();
    /**
     * Scan and clean threads that have not finished yet. hasTaskRunning tests whether it is empty,
     * and shutdown joins a copy of it.
     */
    private TreeSet<ThreadEx>                       m_thds          = new TreeSet<>();

    // History data
    private ReadWriteLock                           m_rwHistory     = new ReentrantReadWriteLock();
    /**
     * Guarded by m_rwHistory; executeClean writes it, and loadHistory replaces its contents.
     */
    private History                                 m_history       = new History();

    // Global data
    private GlobalStat                              m_stat          = new GlobalStat();
    /**
     * Used for resources, the package manager, the content resolver and broadcasts; the
     * constructor rejects null, so it is never null afterwards.
     */
    private Context                                 m_ctx;

    public Engine(Context ctx)
    {
        if (ctx == null)
            throw new InvalidParameterException("CleanMaster.Engine's construct a engine object with a null android context");

        m_ctx = ctx;
    }

    //
    //
    // Task operation
    //
    //
    private Task allocTask()
    {
        // The id comes from the atomic counter before the task is stored under the write lock, so
        // two concurrent calls never share an id. Until execute assigns param, getParam for this
        // id returns null.
        Task task = new Task();
        task.eg     = this;
        task.nTaskID = m_lastTaskID.getAndIncrement();

        try {
            m_rwTask.writeLock().lock();
            m_tasks.put(task.nTaskID, task);

        }finally{ m_rwTask.writeLock().unlock(); }

        return task;
    }


    //
    //
    // Callback helper function
    //
    //
    private void callbackBegin(Task task)
    {
        // lStartTime is stamped when listeners hear onBegin. Later TimeCost texts and the "*.Time"
        // ranger stats measure from this point, so for a scan the preceding prepare call is not
        // included.
        long lTimeTmp = System.currentTimeMillis();
        task.tinfo.stat.lStartTime = lTimeTmp;

        // Listeners are copied under the read lock and called after it is released. A listener
        // that registers or unregisters from inside its callback needs the write lock, and a
        // ReentrantReadWriteLock cannot upgrade a held read lock, so calling while still locked
        // would deadlock.
        ArrayList<CallBack> listCB = new ArrayList<>();

        try
        {
            m_rwCallBack.readLock().lock();

            for (Map.Entry<Integer, CallBack> entry : m_callbacks.entrySet())
                listCB.add(entry.getValue());
        }
        finally
        {
            m_rwCallBack.readLock().unlock();
        }

        for (int i=0; i<listCB.size(); i++)
            listCB.get(i).onBegin(this, task.nTaskID, task.param);

        // Per-task counters measure how many times listeners were notified and how long the
        // notifications took; callbackEnd logs them.
        task.tinfo.stat.lOnBeginCount++;
        task.tinfo.stat.lOnBeginTime += System.currentTimeMillis() - lTimeTmp;
        AppMain.getInstance().getStat().counter("Engine.Began." + task.param.method.toString());
    }
    /**
     * Asks listeners whether an item (a group, a Garbage or a file) may be handled in a clean. The
     * first listener that answers true decides, and later listeners are not asked. With no
     * listener registered the answer is false, so executeClean then skips every item.
     */
    private boolean callbackDispatchAble(Task task, Object blockObj)
    {
        long lTimeTmp = System.currentTimeMillis();

        ArrayList<CallBack> listCB = new ArrayList<>();
        try
        {
            m_rwCallBack.readLock().lock();

            for (Map.Entry<Integer, CallBack> entry : m_callbacks.entrySet())
                listCB.add(entry.getValue());
        }
        finally
        {
            m_rwCallBack.readLock().unlock();
        }

        boolean bDispatchAble = false;
        for (int i=0; i<listCB.size(); i++)
        {
            if (listCB.get(i).onDispatchAble(this, task.nTaskID, blockObj))
            {
                bDispatchAble = true;
                break;
            }
        }

        task.tinfo.stat.lOnDispatchAbleCount++;
        task.tinfo.stat.lOnDispatchAbleTime += System.currentTimeMillis() - lTimeTmp;

        return bDispatchAble;
    }
    private void callbackEnd(Task task, boolean bCanceled)
    {
        // The counter name ends with the method, e.g. "Engine.Canceled.SCAN" or
        // "Engine.Ended.CLEAN". cancel calls this with true, and the worker's finally block calls
        // it again with false when it unwinds, so a task cancelled while running produces two
        // onEnd calls.
        if (bCanceled)
            AppMain.getInstance().getStat().counter("Engine.Canceled." + task.param.method.toString());
        else
            AppMain.getInstance().getStat().counter("Engine.Ended." + task.param.method.toString());

        long lTimeTmp = System.currentTimeMillis();
        ArrayList<CallBack> listCB      = new ArrayList<>();
        try
        {
            m_rwCallBack.readLock().lock();

            for (Map.Entry<Integer, CallBack> entry : m_callbacks.entrySet())
                listCB.add(entry.getValue());
        }
        finally
        {
            m_rwCallBack.readLock().unlock();
        }

        for (int i=0; i<listCB.size(); i++)
            listCB.get(i).onEnd(this, task.nTaskID, task.param, bCanceled);

        task.tinfo.stat.lOnEndCount++;
        task.tinfo.stat.lOnEndTime += System.currentTimeMillis() - lTimeTmp;
        // Each task's timing summary is logged here, once per onEnd notification.
        Log.d(TAG_PERF, task.tinfo.stat.toString());
    }
    /**
     * Reached only when a scan or clean runs to the end; the early returns taken on cancellation
     * skip it, while callbackEnd still runs.
     */
    private void callbackFinish(Task task)
    {
        AppMain.getInstance().getStat().counter("Engine.Finished." + task.param.method.toString());

        long lTimeTmp = System.currentTimeMillis();
        ArrayList<CallBack> listCB      = new ArrayList<>();
        try
        {
            m_rwCallBack.readLock().lock();

            for (Map.Entry<Integer, CallBack> entry : m_callbacks.entrySet())
                listCB.add(entry.getValue());
        }
        finally
        {
            m_rwCallBack.readLock().unlock();
        }

        for (int i=0; i<listCB.size(); i++)
            listCB.get(i).onFinish(this, task.nTaskID, task.param, task.res);

        task.tinfo.stat.lOnFinishCount++;
        task.tinfo.stat.lOnFinishTime += System.currentTimeMillis() - lTimeTmp;
    }
    /**
     * Called by pause after the state is already PAUSED, so listeners run while workers may
     * already be blocking.
     */
    private void callbackPause(Task task)
    {
        long lTimeTmp = System.currentTimeMillis();
        ArrayList<CallBack> listCB      = new ArrayList<>();
        try
        {
            m_rwCallBack.readLock().lock();

            for (Map.Entry<Integer, CallBack> entry : m_callbacks.entrySet())
                listCB.add(entry.getValue());
        }
        finally
        {
            m_rwCallBack.readLock().unlock();
        }

        for (int i=0; i<listCB.size(); i++)
            listCB.get(i).onPause(this, task.nTaskID, task.param);

        task.tinfo.stat.lOnPauseCount++;
        task.tinfo.stat.lOnPauseTime += System.currentTimeMillis() - lTimeTmp;

        AppMain.getInstance().getStat().counter("Engine.Paused." + task.param.method.toString());
    }
    /**
     * strStage names which counter is reported; the engine uses "TotalItemCount" and "TotalSize",
     * with lPos out of lTotal.
     */
    private void callbackProgress(Task task, String strStage, long lPos, long lTotal)
    {
        long lTimeTmp = System.currentTimeMillis();
        ArrayList<CallBack> listCB      = new ArrayList<>();

        try
        {
            m_rwCallBack.readLock().lock();

            for (Map.Entry<Integer, CallBack> entry : m_callbacks.entrySet())
                listCB.add(entry.getValue());
        }
        finally
        {
            m_rwCallBack.readLock().unlock();
        }

        for (int i=0; i<listCB.size(); i++)
            listCB.get(i).onProgress(this, task.nTaskID,  task.param, strStage, lPos, lTotal);

        task.tinfo.stat.lOnProgressCount++;
        task.tinfo.stat.lOnProgressTime  += System.currentTimeMillis() - lTimeTmp;
    }
    /**
     * Listeners receive the whole result object. Each change is first appended to res.deltas, and
     * this call follows it.
     */
    private void callbackResultChange(Task task)
    {
        long lTimeTmp = System.currentTimeMillis();
        ArrayList<CallBack> listCB      = new ArrayList<>();

        try
        {
            m_rwCallBack.readLock().lock();

            for (Map.Entry<Integer, CallBack> entry : m_callbacks.entrySet())
                listCB.add(entry.getValue());
        }
        finally
        {
            m_rwCallBack.readLock().unlock();
        }

        for (int i=0; i<listCB.size(); i++)
            listCB.get(i).onResultChanged(this, task.nTaskID, task.param, task.res);

        task.tinfo.stat.lOnResultChangeCount++;
        task.tinfo.stat.lOnResultChangeTime  += System.currentTimeMillis() - lTimeTmp;
    }
    private void callbackResume(Task task)
    {
        long lTimeTmp = System.currentTimeMillis();
        ArrayList<CallBack> listCB      = new ArrayList<>();

        try
        {
            m_rwCallBack.readLock().lock();

            for (Map.Entry<Integer, CallBack> entry : m_callbacks.entrySet())
                listCB.add(entry.getValue());
        }
        finally
        {
            m_rwCallBack.readLock().unlock();
        }

        for (int i=0; i<listCB.size(); i++)
            listCB.get(i).onResume(this, task.nTaskID, task.param);

        task.tinfo.stat.lOnResumeCount++;
        task.tinfo.stat.lOnResumeTime  += System.currentTimeMillis() - lTimeTmp;
        AppMain.getInstance().getStat().counter("Engine.Resumed." + task.param.method.toString());
    }
    /**
     * Every occurrence of the SD card root is removed so listeners see paths relative to it: with
     * root R, the text "Scanning " + R + "DCIM/a.jpg" becomes "Scanning DCIM/a.jpg". The string is
     * passed to replaceAll as a regular expression.
     */
    private void callbackTextNotify(Task task, String strNotify)
    {
        if (strNotify.contains(Cmn.SDCARD_PATH))
            strNotify = strNotify.replaceAll(Cmn.SDCARD_PATH, "");

        long lTimeTmp = System.currentTimeMillis();
        ArrayList<CallBack> listCB      = new ArrayList<>();

        try
        {
            m_rwCallBack.readLock().lock();

            for (Map.Entry<Integer, CallBack> entry : m_callbacks.entrySet())
                listCB.add(entry.getValue());
        }
        finally
        {
            m_rwCallBack.readLock().unlock();
        }

        for (int i=0; i<listCB.size(); i++)
            listCB.get(i).onTextNotify(this, task.nTaskID, task.param, strNotify);

        task.tinfo.stat.lOnTextNotifyCount++;
        task.tinfo.stat.lOnTextNotifyTime  += System.currentTimeMillis() - lTimeTmp;
    }

    //
    //
    // Image compression
    //
    //
    // Re-encodes the picture scaled by the given factors and, unless in debug mode,
    // replaces the source file with the compressed one (extension follows the format).
    final CompressResult compressImage(String strName, float fScaleWidth, float fScaleHeight, int nQuality, Bitmap.CompressFormat format)
    {
        // Only JPEG and PNG output is handled; any other format, such as WEBP, returns null before
        // any file is touched.
        if (format != Bitmap.CompressFormat.JPEG && format != Bitmap.CompressFormat.PNG)
            return null;

        // The last dot splits off the extension, which is used to build both the temporary source
        // name and the destination name; a name without a dot returns null.
        int nDotPos = strName.lastIndexOf('.');
        if (nDotPos < 0)
            return null;

        File fileSrc = new File(strName);
        if (!fileSrc.exists())
            return null;

        // The encoded bytes are first written to a sibling file named with an ".imgcompress"
        // suffix. A stale one left over from an earlier run is removed first, and failing to
        // remove it aborts.
        String strCompress = strName + ".imgcompress";
        File fileCompress = new File(strCompress);
        if (fileCompress.exists() && !fileCompress.delete())
            return null;

        // A bounds-only decode reads the image size without allocating pixels; -1 in either
        // dimension means the file could not be decoded as an image.
        BitmapFactory.Options optBounds = new BitmapFactory.Options();
        optBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strName, optBounds);
        if (optBounds.outHeight == -1 || optBounds.outWidth == -1)
            return null;

        BitmapFactory.Options optDecode = new BitmapFactory.Options();
        // decodeFile writes the size of the bitmap it actually decodes back into outWidth and
        // outHeight, so the values reported below as nWidthCompress and nHeightCompress are the
        // decoded size, not these products.
        optDecode.outHeight = (int)(optBounds.outHeight * fScaleHeight);
        optDecode.outWidth = (int)(optBounds.outWidth * fScaleWidth);
        // The sample size is the larger inverse scale, truncated: scale 0.5 gives 2, scale 1.0
        // gives 1, and scale 0.3 gives 3 (from 3.33). Android's decoder uses a power of two, so 3
        // acts like 2.
        optDecode.inSampleSize = (int)Math.max(1.0F / fScaleHeight, 1.0F / fScaleWidth);
        optDecode.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(strName, optDecode);
        if (bmp == null)
            return null;

        FileOutputStream stream;
        try
        {
            stream = new FileOutputStream(fileCompress);
        }
        catch (Exception e)
        {
            return null;
        }

        // The stream is closed whatever compress returns; a close failure is only logged and does
        // not stop the success path.
        boolean bCompressed = bmp.compress(format, nQuality, stream);
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            Log.e(TAG_EXCEPTION, "Can't close compressed file");
        }

        if (!bCompressed)
        {
            if (!fileCompress.delete())
                Log.e(TAG_EXCEPTION, "Can't delete compressed file");
            return null;
        }

        // Both sizes are read before any rename, so lSizeOri is the original file and
        // lSizeCompress the new encoding.
        long lSizeCompress = fileCompress.length();
        long lSizeOri = fileSrc.length();

        // In debug mode the compressed file is produced only to be measured, then deleted; the
        // source picture stays unchanged.
        if (!m_bDebugMode)
        {
            File fileSrcTemp;
            try
            {
                // The original is moved aside so it can be restored if the final rename fails. For
                // example, "a.png" becomes "a_imgsrctemp.png", and an existing file with that name
                // is deleted first.
                String strSrcTemp = strName.substring(0, nDotPos) + "_imgsrctemp" + strName.substring(nDotPos);
                fileSrcTemp = new File(strSrcTemp);
                if (fileSrcTemp.exists() && !fileSrcTemp.delete())
                    throw new IOException();
                if (!fileSrc.renameTo(fileSrcTemp))
                    throw new IOException();
            }
            catch (Exception e)
            {
                if (!fileCompress.delete())
                    Log.e(TAG_EXCEPTION, "Can't delete compressed file");
                return null;
            }

            // The destination keeps the base name and takes the extension of the output format:
            // "a.png" encoded as JPEG becomes "a.jpg", and "a.jpeg" also becomes "a.jpg".
            String strDest = strName.substring(0, nDotPos);
            switch (format)
            {
                case JPEG:
                    strDest = strDest + ".jpg";
                    break;
                case PNG:
                    strDest = strDest + ".png";
                    break;
                default:
                    break;
            }

            File fileDest;
            try
            {
                // The source was moved aside above, so a file under the new name is another
                // picture, such as "b.jpg" beside "b.png". It is kept, and nothing is replaced.
                fileDest = new File(strDest);
                if (fileDest.exists())
                    throw new IOException();
                if (!fileCompress.renameTo(fileDest))
                    throw new IOException();
            }
            catch (Exception e)
            {
                // Rollback: the original is moved back under its own name and the compressed file
                // is removed, leaving the folder as it was before the call.
                if (!fileSrcTemp.renameTo(fileSrc))
                    Log.e(TAG_EXCEPTION, "Can't rename source temp file to source file");
                if (!fileCompress.delete())
                    Log.e(TAG_EXCEPTION, "Can't delete compressed file");
                return null;
            }

            // Once the compressed file holds the destination name, the moved-aside original is
            // deleted; a failure here is only logged, and the result is still returned.
            if (!fileSrcTemp.delete())
                Log.e(TAG_EXCEPTION, "Can't delete temp source picture!");

            // Let the media scanner pick up the new file, and the removed one if the name changed
            Uri uriDest = Uri.fromFile(fileDest);
            Intent intentDest = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uriDest);
            m_ctx.sendBroadcast(intentDest);
            // When the name changed, for example from "a.png" to "a.jpg", the old path is scanned
            // too so the media store drops its entry.
            if (strDest.compareTo(strName) != 0)
            {
                Uri uriSrc = Uri.fromFile(fileSrc);
                Intent intentSrc = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uriSrc);
                m_ctx.sendBroadcast(intentSrc);
            }
        }
        else if (!fileCompress.delete())
        {
            Log.e(TAG_EXCEPTION, "Can't delete compressed file");
        }

        // strName is the path passed in, even when the picture now lives under a name with a
        // different extension.
        CompressResult result = new CompressResult();
        result.reset();
        result.strName = strName;
        result.lSizeCompress = lSizeCompress;
        result.lSizeOri = lSizeOri;
        result.nHeightOri = optBounds.outHeight;
        result.nWidthOri = optBounds.outWidth;
        result.nHeightCompress = optDecode.outHeight;
        result.nWidthCompress = optDecode.outWidth;
        return result;
    }

	/**
	 * Per-thread queue of compression jobs for one CleanDispatchThread. pushCompressTask adds a
	 * job under lock and releases one permit on semaphore. After the clean loop, executeClean
	 * releases one more permit per context with nothing queued, and then joins the threads.
	 */
	static class CleanDispatchThreadContext
	{
		final Queue<CompressTask>      	compressTasks;
		final Lock						lock;
		final Semaphore					semaphore;

		private CleanDispatchThreadContext()
		{
			semaphore       	= new Semaphore(0);
			compressTasks		= new LinkedList<>();
			lock				= new ReentrantLock();
		}
	}


	/**
	 * One file to re-encode, filled in executeClean and consumed by a CleanDispatchThread. The
	 * picture fields hold the scale, quality and output format that suit compressImage's
	 * parameters.
	 */
	static class CompressTask
	{

		public enum COMPRESS_SOURCE_TYPE
		{
			INVALID,
			PICTURE,
			PHOTO,
			SCREENSHOT,
			VIDEO
		}


		public COMPRESS_SOURCE_TYPE 	srctype;
		public String					strAbsoluteUrl;
		public long                     lSize;

		// for picture,phote,screenshot
		public float					fWidthScale;
		public float					fHeightScale;
		public int						nQuality;
		public Bitmap.CompressFormat    img_target_fmt;


		/**
		 * Defaults: type INVALID and JPEG output. executeClean sets every field explicitly for
		 * each job it queues.
		 */
		private CompressTask()
		{
			srctype         = COMPRESS_SOURCE_TYPE.INVALID;
			img_target_fmt  = Bitmap.CompressFormat.JPEG;
		}
	}

	/**
	 * Applies a ScanResult: each accepted file is deleted, compressed or freed, then moved from
	 * the scan result into the CleanResult. A first pass counts the accepted files for progress
	 * totals, and a second pass does the work by group type, sending picture compression to a pool
	 * of CleanDispatchThreads. Cancellation is checked after each item and leads straight to the
	 * outer finally block, which still merges the partial result into History and notifies onEnd.
	 */
	private void executeClean( Task task )
	{
		// scanres comes from an earlier scan. Cleaned entries are removed from its maps and its
		// totals are reduced, so after a clean it describes only what is left.
		CleanParam		param	= (CleanParam)task.param;
		CleanResult		res		= (CleanResult)task.res;
		ScanResult		scanres	= param.scanres;

		// 任务状态为3时停止清理
		if( taskStateBegin( task ) == TASK_STATE_CANCELED )
			return;

		// Reached only when this call itself moved the task from READY to EXECUTING; a cancelled
		// or already running task returned above without any callbacks.
		Log.d( "CleanMaster.Workflow", "Clean begin" );

		// The outer finally runs on every exit from here on, including the cancellation returns,
		// so History, the stats and onEnd are always updated once the clean has begun.
		try{
			AppMain.getInstance().getStat().counter( "Engine.Clean" );

			callbackBegin( task );
            callbackResultChange( task );
            // Placeholder totals of 10000 give listeners a range before the first pass has counted
            // the real totals, which are reported after the count.
            callbackProgress( task, "TotalItemCount", 0, 10000 );
            callbackProgress( task, "TotalSize", 0, 10000 );

            // The first two variables hold totals of the files listeners accept; the last two
            // count progress in the second pass, using each file's real size even when only an
            // estimated saving is recorded.
            long	lMaxCleanFileCount		= 0;
			long	lMaxCleanFileSize		= 0;
			long	lCleanFileCount		= 0;
			long	lCleanFileSize		= 0;

			try
			{
				// The scan result's read lock is held for the whole clean, including while waiting
				// for compression permits and joining the dispatch threads.
				scanres.rw.readLock().lock();
				callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_PrepareCleanProgress ) );

				// 统计可清理文件的总数与总大小
				long lT = System.currentTimeMillis();
				// Counting applies the same three-level acceptance (group, Garbage, file) as the
				// cleaning pass, so the totals match what the second pass visits. Cancelling here
				// returns before any dispatch thread has been created.
				for( Map.Entry<Cmn.GARBAGE_TYPE,GarbageGroup> gge : scanres.listGarbageGroup.entrySet() )
				{
					GarbageGroup gg = gge.getValue();
					if( gg == null )
						continue;
					if( !callbackDispatchAble( task, gg ) )
						continue;

					for( Map.Entry<String,Garbage> gee : gg.garbages.entrySet() )
					{
						Garbage g = gee.getValue();
						if( g == null )
							continue;
						if( !callbackDispatchAble( task, g ) )
							continue;

						for( Map.Entry<String,GarbageFile> ffe : g.files.entrySet() )
						{
							GarbageFile	f	= ffe.getValue();
							if( f == null )
								continue;
							if( !callbackDispatchAble( task, f ) )
								continue;
							lMaxCleanFileCount	++;
							lMaxCleanFileSize	+= f.lSize;

							if( taskStateCheck( task ) == TASK_STATE_CANCELED )
								return;
						}
					}

				}

				Log.d( "CleanMaster.Workflow", "CalculateProgressInfo:" + String.valueOf( System.currentTimeMillis() - lT ) + "(ms)" );

				callbackProgress( task, "TotalItemCount", 0, lMaxCleanFileCount );
				callbackProgress( task, "TotalSize", 0, lMaxCleanFileSize );

				// 创建清理线程，同时压缩中的图片数不超过线程数
				Semaphore						semaphore = new Semaphore( param.nMultiThreadCount );
				// One context per thread, and nMultiThreadCount must be at least 1:
				// pushCompressTask picks a context by index modulo the array length. The shared
				// semaphore starts with nMultiThreadCount permits, and the cleaning loop takes one
				// for each picture it queues.
				CleanDispatchThreadContext[]	mthctx = new CleanDispatchThreadContext[param.nMultiThreadCount];
				for( int i=0; i<mthctx.length; i++ )
					mthctx[i] = new CleanDispatchThreadContext();
				CleanDispatchThread[] mth = new CleanDispatchThread[param.nMultiThreadCount];
				for(int i=0;i<mth.length;i++)
				{
					// Threads start before any job is queued; each waits on its own context's
					// semaphore.
					mth[i] = new CleanDispatchThread(this,mthctx[i],semaphore);
					mth[i].start();
				}

				callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_BeginCleanup ) );

				// 应用缓存只清理一次
				boolean bAppCacheCleaned = false;

				// An explicit iterator is used because handled groups are removed from scanres
				// while the loop is still walking it.
				Iterator<Map.Entry<Cmn.GARBAGE_TYPE,GarbageGroup>> itgg = scanres.listGarbageGroup.entrySet().iterator();
				while( itgg.hasNext() )
				{
					GarbageGroup gg = itgg.next().getValue();
					if( gg == null )
						continue;
					// A declined group is only counted in stats; it stays in scanres with all its
					// files.
					if( !callbackDispatchAble( task, gg ) )
					{
						AppMain.getInstance().getStat().counter( "Engine.CancelClean." + gg.type.toString() );
						continue;
					}

					AppMain.getInstance().getStat().counter( "Engine.Clean." + gg.type.toString() );
					Log.d( "CleanMaster.Workflow", "Clean Garbage Group : " + gg.type.toString() );
					long lGroupT = System.currentTimeMillis();

					// App caches are freed all at once through the package manager's hidden
					// freeStorageAndNotify, called by reflection and asking for getSDAllSize
					// bytes. The observer ignores the outcome, so the result records the scan's
					// estimate for the whole group as one cleaned item. In debug mode the call is
					// skipped, but the bookkeeping still runs.
					if( gg.type == Cmn.GARBAGE_TYPE.APPCACHE )
					{
						callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupAppCacheBegin ) );
						if( !bAppCacheCleaned )
						{
							long			lT1				= System.currentTimeMillis();
							PackageManager	pm				= m_ctx.getPackageManager();

							try
							{
								if( !m_bDebugMode )
								{
									pm.getClass().getMethod( "freeStorageAndNotify", long.class, IPackageDataObserver.class )
										.invoke( pm, Cmn.getSDAllSize(), new IPackageDataObserver.Stub()
										{
											@Override
											public void onRemoveCompleted( String arg0, boolean arg1 )
											{
											}
										} );
								}
								// When the reflective call throws, the code jumps past these
								// lines, so the group stays in scanres and nothing is added to the
								// result.
								scanres.lExpectCleanSize			-= gg.lExpectCleanSize;
								scanres.lCleanFileCount				-= gg.lFileCount;
								res.lCleanSize						+= gg.lExpectCleanSize;
								res.lCleanCount						+= 1;
								res.addGroupSizeCount( gg.type, gg.lExpectCleanSize, 1 );

								itgg.remove();
								res.deltas.add( new Result.DeltaInfo( gg ) );
								callbackResultChange( task );
							}
							catch ( Exception e )
							{
								Log.e( "CleanMaster.Exception", Cmn.getStackTrace(e) );
							}
							// The cancellation check comes after the app cache step whether or not
							// it succeeded.
							if( taskStateCheck( task ) == TASK_STATE_CANCELED )
								return;

							Log.d( "CleanMaster.Workflow", "CleanAppCache:" + String.valueOf( System.currentTimeMillis() - lT1 ) + "(ms)" );
							// Set even after a failed call, so the system is asked to free caches
							// at most once per clean.
							bAppCacheCleaned = true;
						}
						callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupAppCacheEnd ) );
						continue;
					}
					else if( gg.type == Cmn.GARBAGE_TYPE.THUMBNAIL )
					{
						// Thumbnail files are checked for acceptance one by one, but their Garbage
						// entries and the group are removed without asking listeners at those
						// levels.
						callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupThumbnailBegin ) );

						long lT1 = System.currentTimeMillis();

						Iterator<Map.Entry<String,Garbage>> itg = gg.garbages.entrySet().iterator();
						while( itg.hasNext() )
						{
							Garbage g = itg.next().getValue();
							Iterator<Map.Entry<String,GarbageFile>> itf = g.files.entrySet().iterator();
							while( itf.hasNext() )
							{
								GarbageFile f = itf.next().getValue();
								if( f == null )
									continue;
								if( !callbackDispatchAble( task, f ) )
									continue;

								callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupFile ) + f.strOriginAbsoluteUrl );

								// Only successful deletions are counted and removed, but the
								// Garbage entry is dropped from the group either way.
								File file = new File( f.strOriginAbsoluteUrl );
								// In debug mode a file counts as deleted without touching the
								// disk.
								boolean bDelOK=false;
								if(m_bDebugMode==true)
									bDelOK = true;
								else
									bDelOK = file.delete();
								// Only a deleted file is counted and removed from its Garbage. A
								// file that fails to delete stays in g.files, but g itself is
								// dropped from the group below.
								if( bDelOK )
								{
									g.lExpectCleanSize					-= f.lSize;
									g.lFileCount						-= 1;
									gg.lExpectCleanSize					-= f.lSize;
									gg.lFileCount						-= 1;
									scanres.lExpectCleanSize			-= f.lSize;
									scanres.lCleanFileCount				-= 1;
									res.lCleanSize						+= f.lSize;
									res.lCleanCount						+= 1;
									res.addGroupSizeCount( gg.type, f.lSize, 1 );
									itf.remove();
									res.deltas.add( new Result.DeltaInfo( f ) );
									callbackResultChange( task );
								}

								if( taskStateCheck( task ) == TASK_STATE_CANCELED )
									return;
							}

							itg.remove();
							res.deltas.add( new Result.DeltaInfo( g ) );
							callbackResultChange( task );
						}

						Log.d( "CleanMaster.Workflow", "CleanThumbnail:" + String.valueOf( System.currentTimeMillis() - lT1 ) + "(ms)" );

						// The thumbnail group is removed from scanres even if some of its files
						// could not be deleted.
						itgg.remove();
						res.deltas.add( new Result.DeltaInfo( gg ) );
						callbackResultChange( task );

						callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupThumbnailEnd ) );
						continue;
					}

					// 其他混合性缓存类型
					Iterator<Map.Entry<String,Garbage>> itg = gg.garbages.entrySet().iterator();
					// Every other group type is handled file by file; what happens to each file
					// depends on the group type.
					while( itg.hasNext() )
					{
						Garbage g = itg.next().getValue();
						if( g == null )
							continue;
						if( !callbackDispatchAble( task, g ) )
							continue;

						Iterator<Map.Entry<String,GarbageFile>> itf = g.files.entrySet().iterator();
						while( itf.hasNext() )
						{
							GarbageFile	f	= itf.next().getValue();
							if( f == null )
								continue;
							if( !callbackDispatchAble( task, f ) )
								continue;

							// bCanclean only drives the progress counters below; the result totals
							// are updated inside each type branch on their own terms.
							boolean bCanclean = false;

							// Each removed file moves its size from the Garbage, the group and the
							// scan totals into the result. For example, a 3,000,000-byte file
							// subtracts 3,000,000 from each of g, gg and scanres, adds it to
							// res.lCleanSize and counts one cleaned item.
							if( (gg.type == Cmn.GARBAGE_TYPE.AD)
									|| (gg.type == Cmn.GARBAGE_TYPE.CACHE)
									|| (gg.type == Cmn.GARBAGE_TYPE.INSTALLED_APK)
									|| (gg.type == Cmn.GARBAGE_TYPE.NOTINSTALLED_APK)
									|| (gg.type == Cmn.GARBAGE_TYPE.UNINSTALL_REMAIN)
									|| (gg.type == Cmn.GARBAGE_TYPE.BIGFILE)
									|| (gg.type == Cmn.GARBAGE_TYPE.MUSIC)
									|| (gg.type == Cmn.GARBAGE_TYPE.GIF)
									||(gg.type == Cmn.GARBAGE_TYPE.COMPRESSED)
									||(gg.type == Cmn.GARBAGE_TYPE.DOCUMENT))
							{
								// 直接删除文件，无论删除成功与否都计入统计
								callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_CleanupFile ) + f.strOriginAbsoluteUrl );

								File file = new File( f.strOriginAbsoluteUrl );
								boolean bDelOK=false;

								if(m_bDebugMode==true)
									bDelOK=true;
								else
									bDelOK = file.delete();
								bCanclean = bDelOK;

								g.lExpectCleanSize					-= f.lSize;
								g.lFileCount						-= 1;
								gg.lExpectCleanSize					-= f.lSize;
								gg.lFileCount						-= 1;
								scanres.lExpectCleanSize			-= f.lSize;
								scanres.lCleanFileCount				-= 1;
								res.lCleanSize						+= f.lSize;
								res.lCleanCount						+= 1;
								res.addGroupSizeCount( gg.type, f.lSize, 1 );
							}
							else if((gg.type == Cmn.GARBAGE_TYPE.PICTURE)
									||(gg.type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO)
									||(gg.type==Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT))
							{
								callbackTextNotify(task,m_ctx.getResources().getString(R.string.Engine_OptimizeFile)+f.strOriginAbsoluteUrl);

								// 压缩的工作交给清理线程去做，压缩参数按图片分组类型的序号选择
								CompressTask compressTask;
								// Parameters are chosen by the group type's ordinal: 6 keeps full
								// size at quality 100, 7 halves both sides at quality 58, and 8
								// keeps full size at quality 80. All three write JPEG, and any
								// other ordinal queues nothing while the bookkeeping below still
								// runs.
								switch ( gg.type.ordinal() )
								{
									case 6:
										compressTask = new CompressTask();
										compressTask.srctype = CompressTask.COMPRESS_SOURCE_TYPE.PICTURE;
										compressTask.strAbsoluteUrl = f.strOriginAbsoluteUrl;
										compressTask.lSize = f.lSize;
										compressTask.fWidthScale = 1.0f;
										compressTask.fHeightScale = 1.0f;
										compressTask.nQuality = 100;
										compressTask.img_target_fmt = Bitmap.CompressFormat.JPEG;
										pushCompressTask(compressTask,mthctx);
										break;
									case 7:
										compressTask = new CompressTask();
										compressTask.srctype = CompressTask.COMPRESS_SOURCE_TYPE.PICTURE;
										compressTask.strAbsoluteUrl = f.strOriginAbsoluteUrl;
										compressTask.lSize = f.lSize;
										compressTask.fWidthScale = 0.5f;
										compressTask.fHeightScale = 0.5f;
										compressTask.nQuality = 58;
										compressTask.img_target_fmt = Bitmap.CompressFormat.JPEG;
										pushCompressTask(compressTask,mthctx);
										break;
									case 8:
										compressTask = new CompressTask();
										compressTask.srctype = CompressTask.COMPRESS_SOURCE_TYPE.PICTURE;
										compressTask.strAbsoluteUrl = f.strOriginAbsoluteUrl;
										compressTask.lSize = f.lSize;
										compressTask.fWidthScale = 1.0f;
										compressTask.fHeightScale = 1.0f;
										compressTask.nQuality = 80;
										compressTask.img_target_fmt = Bitmap.CompressFormat.JPEG;
										pushCompressTask(compressTask,mthctx);
										break;

									default:
										break;
								}

								// The saving is estimated from the support ratios because
								// compression finishes later on another thread. With a ratio of 6,
								// a 6,000,000-byte photo records 6,000,000 - 1,000,000 = 5,000,000
								// bytes.
								long lEstimateReduceSize = getExpectCleanSize(gg.type,f.lSize);

								g.lExpectCleanSize					-= lEstimateReduceSize;
								g.lFileCount						-= 1;
								gg.lExpectCleanSize					-= lEstimateReduceSize;
								gg.lFileCount						-= 1;
								scanres.lExpectCleanSize			-= lEstimateReduceSize;
								scanres.lCleanFileCount				-= 1;
								res.lCleanSize						+= lEstimateReduceSize;
								res.lCleanCount						+= 1;
								res.addGroupSizeCount( gg.type, lEstimateReduceSize, 1 );

								// One permit is taken per queued picture after it has been pushed,
								// so this loop blocks once nMultiThreadCount pictures are
								// outstanding. An interruption is logged and the loop goes on
								// without a permit.
								try
								{
									semaphore.acquire();
								}
								catch (Exception e)
								{
									Log.e( "CleanMaster.Exception", Cmn.getStackTrace(e) );
								}
								bCanclean = true;
							}
							else if( gg.type == Cmn.GARBAGE_TYPE.VIDEO )
							{
								callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_OptimizeFile ) + f.strOriginAbsoluteUrl );
								// Captured by the progress callback below to turn the encoder's
								// position into a byte figure for the current file.
								long lExpectSize	= getExpectCleanSize(Cmn.GARBAGE_TYPE.VIDEO,f.lSize);

								{
									VideoCompressImplGL.VideoOptimizeParam optimizeParam = new VideoCompressImplGL.VideoOptimizeParam();
									optimizeParam.DefaultSetting();

									VideoCompressImplGL.VideoCompressParam vcparam		= null;
									vcparam		= VideoCompressImplGL.getCompressParam( f.strOriginAbsoluteUrl, optimizeParam );

									// When getCompressParam returns null nothing is written, yet
									// bCanclean stays true and the estimate below is still
									// applied.
									bCanclean	= true;
									if( vcparam != null )
									{
										String strURLSrcFile	= f.strOriginAbsoluteUrl;
										String strURLDstFile	= f.strOriginAbsoluteUrl + ".tempvideo";

										class VideoCompressKeepWorkCallBack implements VideoCompressImplGL.KeepWorkCallBack
										{
											/**
											 * Always true; stopping is handled by WaitWorking
											 * instead.
											 */
											@Override
											public boolean CheckNeedKeepWorking()
											{
												return true;
											}

											@Override
											public boolean WaitWorking()
											{
												// Compression keeps going only while the task state
												// is not TASK_STATE_CANCELED, so a stop request also
												// ends a running video compression.
												return taskStateCheck( task ) != TASK_STATE_CANCELED;
											}
										}
										VideoCompressImplGL.KeepWorkCallBack wkb	= new VideoCompressKeepWorkCallBack();

										class VideoCompressProgressCallBack implements VideoCompressImplGL.ProgressCallBack
										{

											@Override
											public void OnProgress( long lCur, long lTotal )
											{
												// Reports with lCur above lTotal, or with a negative
												// value, are ignored.
												if( lCur>lTotal )
													return;
												if( lCur<0 )
													return;
												if( lTotal<0 )
													return;

												// Multiplying before dividing keeps precision in
												// long arithmetic. With an expected saving of
												// 40,000,000 bytes and position 250 of 1000,
												// lCleanStepSize becomes 10,000,000.
												res.lCleanStepSize	= lExpectSize * lCur / lTotal;
												callbackResultChange( task );
											}
										}
										VideoCompressImplGL.ProgressCallBack pcb	= new VideoCompressProgressCallBack();

										boolean ret;

										callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_VideoCompressing ) );
										ret = VideoCompressImplGL.VideoCompress( strURLSrcFile, strURLDstFile, vcparam, wkb, pcb );
										// The step size holds progress only within the current
										// video, so it goes back to 0 as soon as the encoder
										// returns.
										res.lCleanStepSize	= 0;
										// A failed or stopped compression removes any partial
										// output and counts the file as not cleaned; the source
										// video is left as it was.
										if( ret == false )
										{
											File	f_tempvideo = new File( strURLDstFile );
											if( f_tempvideo.exists() )
											{
												if( f_tempvideo.delete() == false )
												{
													Log.e( "CleanMaster.Exception", "CleanMaster.Engine can't delete dst video file when compress failed!" );
												}
											}

											bCanclean	= false;
										}
										else
										{
											// Debug mode discards the encoded output and keeps the
											// original.
											if( m_bDebugMode==true )	// 删除文件就行了
											{
												File	f_tempvideo = new File( strURLDstFile );
												if( f_tempvideo.delete() == false )
													Log.e( "CleanMaster.Exception", "CleanMaster.Engine can't delete dst video file in debug mode" );
											}
											else	// 删除原始文件，并且将新文件改名成原始文件
											{
												File	f_srcvideo	= new File( strURLSrcFile );
												File	f_tempvideo	= new File( strURLDstFile );
												// The media store row for the source is removed
												// first. Only when a row was removed is the output
												// renamed onto the source path and rescanned; the
												// source file itself is not deleted separately
												// before the rename.
												int n = m_ctx.getContentResolver().delete( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[] { f_srcvideo.getPath() } );

												// A source that has no media store row is left in
												// place and counted as not cleaned.
												if( n>0 )
												{
													if( f_tempvideo.renameTo( f_srcvideo )==true  )
													{
														// Rescanning registers the replaced file with the
														// media store again; the listener only logs the
														// path.
														MediaScannerConnection.scanFile( m_ctx, new String[] { f_srcvideo.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener()
														{

															@Override
															public void onScanCompleted( String strURL, Uri uri )
															{
																Log.e( "CleanMaster.Exception", "CleanMaster.Engine can't delete  video success " + strURL );
															}
														} );
													}
													else
													{
														bCanclean	= false;
													}
												}
												else
												{
													Log.e( "CleanMaster.Exception", "CleanMaster.Engine can't delete src video file fail" );
													bCanclean	= false;
												}
											}
										}
									}

									// 无论压缩成功与否都按预估值生成统计信息
									long lESize	= getExpectCleanSize(gg.type,f.lSize);

									// The video estimate is recomputed for the group's type, which
									// is VIDEO here, so it equals lExpectSize.
									g.lExpectCleanSize				-= lESize;
									g.lFileCount					-= 1;
									gg.lExpectCleanSize				-= lESize;
									gg.lFileCount					-= 1;
									scanres.lExpectCleanSize		-= lESize;
									scanres.lCleanFileCount			-= 1;
									res.lCleanSize					+= lESize;
									res.lCleanCount					+= 1;

									res.addGroupSizeCount( gg.type, lESize, 1 );
								}
							}
							else
							{
								// Types without a branch are only logged; the file is counted as
								// handled and removed from the result without touching the disk.
								Log.e( "CleanMaster.Exception", "Not dispatchable garbage type:" + gg.type.toString() + " File:" + f.strOriginAbsoluteUrl );
								bCanclean	= true;
							}

							// Progress counts the file's full size, not the estimated saving, so
							// it can reach the first pass's totals.
							if( bCanclean )
							{
								lCleanFileCount		++;
								lCleanFileSize		+= f.lSize;
								callbackProgress( task, "TotalItemCount", lCleanFileCount, lMaxCleanFileCount );
								callbackProgress( task, "TotalSize", lCleanFileSize, lMaxCleanFileSize );
							}

							// Every visited file leaves scanres here, whatever its branch decided;
							// only files skipped as null or declined stay in g.files.
							itf.remove();
							res.deltas.add( new Result.DeltaInfo( f ) );
							callbackResultChange( task );

							if( taskStateCheck( task ) == TASK_STATE_CANCELED )
								return;

							// Logged when the running count hits a multiple of 100; the check runs
							// only for visited files, so a count can repeat across skipped ones.
							if( lCleanFileCount % 100 == 0 )
								Log.d( "CleanMaster.Workflow", "Clean File Count:" + String.valueOf( res.lCleanCount ) + " Clean File Size:" + Cmn.getStorageSize( res.lCleanSize, true ) );
						}


						// The Garbage is removed even when some of its files were declined above;
						// those files leave scanres together with it.
						itg.remove();
						res.deltas.add( new Result.DeltaInfo( g ) );
						callbackResultChange( task );
					}

					// Reached for every group not skipped above, even when some of its Garbage
					// entries were declined.
					itgg.remove();
					res.deltas.add( new Result.DeltaInfo( gg ) );
					callbackResultChange( task );

					AppMain.getInstance().getStat().counter( "Engine.Clean.Complete" + gg.type.toString() );

					Log.d( "CleanMaster.Workflow", "Clean." + gg.type.toString() + ":" + String.valueOf( System.currentTimeMillis() - lGroupT ) + "(ms)" );
				}


				// The extra permit per context, with nothing queued for it, is the end signal
				// given to the dispatch threads; join then waits until each has finished.
				for(int i=0;i<mthctx.length;i++)
					mthctx[i].semaphore.release();
				for(int i=0;i<mth.length;i++)
				{
					try{
						mth[i].join();
					}
					catch(Exception e)
					{
						Log.e( "CleanMaster.Exception", Cmn.getStackTrace(e) );
					}
				}

				String strText = m_ctx.getResources().getString( R.string.Engine_EndCleanup );
				// Debug mode appends the time since onBegin, in milliseconds, to the closing text.
				if( m_bDebugMode )
					strText += "(TimeCost:" + (System.currentTimeMillis() - task.tinfo.stat.lStartTime) + "ms)";
				callbackTextNotify( task, strText );
			}
			finally
			{
				// Released before onFinish, so listeners can lock the scan result from within the
				// callback.
				scanres.rw.readLock().unlock();
			}

			callbackFinish( task );
		}
		finally
		{
			// Runs after a complete clean and after a cancelled one, so partial results are also
			// added to History.
			try
			{
				try
				{
					// saveHistory takes the read lock while this thread holds the write lock; a
					// ReentrantReadWriteLock lets the writer do that.
					m_rwHistory.writeLock().lock();

					// Each type in the result is added to its running total: History holding 10
					// files and 50,000,000 bytes for a type, plus a run of 2 files and 8,000,000
					// bytes, becomes 12 files and 58,000,000 bytes.
					for( Map.Entry<Cmn.GARBAGE_TYPE,CleanResult.Node> nodee : res.nodes.entrySet() )
					{
						CleanResult.Node		nd		= nodee.getValue();
						CleanResult.Node	histnd	= m_history.nodes.get( nd.type );

						if( histnd == null )
						{
							histnd		= new CleanResult.Node();
							histnd.type	= nd.type;
							m_history.nodes.put( histnd.type, histnd );
						}
						histnd.lCount += nd.lCount;
						histnd.lSize += nd.lSize;
					}

					saveHistory();
				}
				finally
				{
					m_rwHistory.writeLock().unlock();
				}

				// The stats report the whole run, from onBegin to here, whether it completed or
				// was cancelled.
				Stat stat = AppMain.getInstance().getStat();
				stat.ranger( "Engine.Clean.Time", System.currentTimeMillis() - task.tinfo.stat.lStartTime );
				stat.ranger( "Engine.Clean.Result.CleanSize", res.lCleanSize );
				stat.ranger( "Engine.Clean.Result.CleanCount", res.lCleanCount );
				stat.ranger( "Engine.Clean.Result.SuccessCleanSize", res.lSuccessCleanSize );
				stat.ranger( "Engine.Clean.Result.SuccessCleanCount", res.lSuccessCleanCount );
				stat.ranger( "Engine.Clean.Result.FailedCleanSize", res.lFailedCleanSize );
				stat.ranger( "Engine.Clean.Result.FailedCleanCount", res.lFailedCleanCount );


				for( Map.Entry<Cmn.GARBAGE_TYPE,CleanResult.Node> nodee : res.nodes.entrySet() )
				{
					CleanResult.Node nd = nodee.getValue();
					stat.ranger( "Engine.Clean.Result.GarbageGroup." + nd.type.toString() + ".Size", nd.lSize );
					stat.ranger( "Engine.Clean.Result.GarbageGroup." + nd.type.toString() + ".Count", nd.lCount );
				}

				stat.counter( "Engine.Clean.Complete" );
			}
			finally
			{
				// In a nested finally, so onEnd fires even if the history or stats code above
				// throws.
				callbackEnd( task, false );
			}
		}

		// Reached only after a clean runs to the end; the cancellation returns skip this dump.
		if( m_bDebugMode )
		{
			try
			{

				// The result's read lock keeps other threads from changing it while it is turned
				// into text and saved to last_clean.txt.
				task.res.rw.readLock().lock();

				String	strResult = task.res.toString();
				Log.d( "CleanMaster.Result", strResult );
				Cmn.saveStringToFile( Cmn.APP_PATH + "last_clean.txt", strResult );
			}
			finally
			{
				task.res.rw.readLock().unlock();
			}
		}

		Log.d( "CleanMaster.Workflow", "Clean End" );
	}

    /**
     * Classification of one path made by getGarbageInfo. The defaults mean "not garbage". Dispatch
     * threads keep the last one, and the scan result caches garbage ones in listTempGarbageInfo.
     */
    public static class GetGarbageInfoResult
    {
        public Cmn.GARBAGE_TYPE  type = Cmn.GARBAGE_TYPE.NOTGARBAGE;                                //! 垃圾类型
        public String            strKey = "";                                                       //! 垃圾项ID
        public String            strShowName = "";                                                  //! 显示的名字
        public Drawable          icon = null;                                                       //! 显示的图标
        public boolean           bCritical = false;                                                 //! 是否敏感
    }

    /**
     * Work queue between scanFiles (producer) and one ScanDispatchThread (consumer). Each queued
     * file comes with one permit, and executeScan adds one final permit with nothing queued to end
     * the thread.
     */
    private static class ScanDispatchThreadContext
    {
        final Semaphore         fileAvailable = new Semaphore(0);               //! 有新的文件需要处理
        final Queue<GarbageFile> pendingFiles = new LinkedList<>();        //! 等待被处理的文件
        final Lock              lock = new ReentrantLock();     //! 操作队列需要的锁
    }

    /**
     * Builds a ScanResult. It refreshes device data through prepare, queries app cache sizes
     * asynchronously, adds system thumbnails, then walks the SD card with scanFiles while
     * ScanDispatchThreads classify each node. It waits for the walk, then the dispatch threads,
     * then every app cache reply before reporting onFinish. The finally block records stats and
     * notifies onEnd on every path after taskStateBegin.
     */
    private void executeScan(Task task)
    {
        // Listeners hear about the empty result before the state check, so they are notified even
        // for a task that then returns as cancelled.
        callbackResultChange(task);                     //! 通知扫描开始了
        ScanParam   param = (ScanParam)task.param;

        /* Workflow控制状态检测及切换运行状态 */
        if(taskStateBegin(task) == TASK_STATE_CANCELED)
            return;

        /* 准备环境 */
        try
        {
            // Blocks until the device list, resources and any not-yet-loaded support data or file
            // cache are ready. Installed apps are always reloaded; support data and the file cache
            // are reused when already loaded.
            prepare(false, true, false, true);
        }
        catch(Exception e)
        {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
        }

        // stat is captured before the main try so the finally block can record stats even if the
        // work throws.
        Stat    stat = AppMain.getInstance().getStat();

        /* Workflow执行过程包装在一个try中，并添加相应的finally操作 */
        try
        {
            stat.counter("Engine.Scan");                /* 开始统计扫描数据 */
            callbackBegin(task);                        /* 通知引擎开始执行 */
            callbackResultChange(task);                 /* 扫描开始 */

            /* 同步一些初始化数据，保证其有一个基础值 */
            callbackProgress(task, "TotalItemCount", 0L, 10000L);
            callbackProgress(task, "TotalSize", 0L, 10000L);
            callbackTextNotify(task, m_ctx.getResources().getString(R.string.Engine_BeginScan));

            /* 扫描应用程序缓存 */
            /* 这里因为所有包的数据都是异步查询得到的，所以一旦发生错误,不容易"抓住",需要采用额外的信号量进行同步 */
            Semaphore   semAppInfo = new Semaphore(0);              //! 同步用信号灯，在获取文件夹占用容量时，需要进行异步通信
            int         nScanAppInfo = 0;                           //! 已发起异步查询的应用个数
            // App cache sizes come back through observer callbacks on other threads, so each reply
            // takes the result's write lock, competing with the dispatch threads.
            if(param.bIncludeAppCache)
            {
                long startTime = System.currentTimeMillis();
                PackageManager pm = m_ctx.getPackageManager();
                try
                {
                    // getPackageSizeInfo is a hidden PackageManager method reached by reflection;
                    // if lookup or invocation throws, the error is logged and the scan goes on
                    // without app caches.
                    Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    if (getPackageSizeInfo != null)
                    {
                        try
                        {
                            m_rwDevice.readLock().lock();                   /* 防止执行过程中installedApps被修改 */
                            for (Map.Entry<String, Device.InstalledAppInfo> item : m_device.installedApps.entrySet())
                            {
                                // The observer is called later, after this loop may have finished;
                                // it adds the app's cache as its own Garbage under a random UUID
                                // key, with the package name in place of a file path.
                                getPackageSizeInfo.invoke(pm, item.getValue().strPackageName, new IPackageStatsObserver.Stub()
                                {
                                    @Override
                                    public void onGetStatsCompleted(PackageStats pStats, boolean bSucc)
                                    {
                                        // Only successful replies with a non-empty cache are
                                        // recorded, but the permit is released for every reply so
                                        // the wait below counts all of them.
                                        if (bSucc && pStats.cacheSize > 0)
                                        {
                                            try
                                            {
                                                ScanResult res = (ScanResult) task.res;
                                                try
                                                {
                                                    res.rw.writeLock().lock();
                                                    /* 
                                                     * 异步收到，需要判断是否为系统应用
                                                     * 有可能在扫描过程当中，用户把某个应用的数据进行了清理或者其他什么行为导致pStats.packageName现在已经不存在
                                                     * 对于这样的垃圾，就视为不存在了
                                                     */
                                                    ApplicationInfo info = pm.getApplicationInfo(pStats.packageName, 0);
                                                    // System apps are skipped; a package no longer
                                                    // present throws NameNotFoundException, which is
                                                    // logged and the reply still counts.
                                                    if((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                                                    {
                                                        GarbageFile      garbageFileInfo = new GarbageFile();
                                                        garbageFileInfo.strAbsoluteUrl = pStats.packageName;
                                                        garbageFileInfo.lSize = pStats.cacheSize;
                                                        pushGarbageFileToResult(task, res, Cmn.GARBAGE_TYPE.APPCACHE, UUID.randomUUID().toString(), pm.getApplicationLabel(info).toString(), false, garbageFileInfo);
                                                    }
                                                }
                                                finally
                                                {
                                                    res.rw.writeLock().unlock();
                                                }
                                            }
                                            catch (PackageManager.NameNotFoundException e)
                                            {
                                                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                                            }
                                        }
                                        semAppInfo.release();
                                    }
                                });
                                // Counted only after invoke returns, so the number matches the
                                // observers actually registered even if a later invocation throws.
                                ++ nScanAppInfo;
                            }
                        }
                        finally
                        {
                            m_rwDevice.readLock().unlock();
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
                Log.d("CleanMaster.Workflow", "ScanAppCache:" + String.valueOf(System.currentTimeMillis() - startTime) + "(ms)");
            }

            /* 系统缩略图 */
            if (param.bIncludeSystemThumbnail)
            {
                long startTime = System.currentTimeMillis();
                String[] projection = {"_data"};
                Cursor cursor = MediaStore.Images.Thumbnails.query(m_ctx.getContentResolver(), MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection);
                if(cursor != null)
                {
                    /* 收集缩略图所在的目录 */
                    TreeSet<String> setDirs = new TreeSet<>();
                    while(cursor.moveToNext())
                    {
                        // Each thumbnail path is reduced to its folder: "R/DCIM/.thumbnails/1.jpg"
                        // becomes "R/DCIM/.thumbnails". Folders no longer than the SD root are
                        // ignored, so the root itself is never scanned this way.
                        String strPath = cursor.getString(0);
                        if(strPath == null || strPath.isEmpty())
                            continue;
                        int nSlash = strPath.lastIndexOf('/');
                        if(nSlash == -1)
                            continue;
                        String strDir = strPath.substring(0, nSlash);
                        if(strDir.length() <= Cmn.SDCARD_PATH_LEN)
                            continue;
                        // A sorted set, so a parent directory sorts directly before its
                        // subdirectories.
                        setDirs.add(strDir);
                    }
                    // Closed before the folders are walked; only the folder names are needed from
                    // here on.
                    cursor.close();

                    /* 去掉位于已保留目录之下的子目录 */
                    String strParent = "";
                    // Keeps each top-most folder and drops those under the last kept one. With
                    // "R/t", "R/t/sub" and "R/tx", "R/t/sub" is removed. "R/tx" is kept because
                    // the comparison appends "/" to both names, and "R/tx/" does not start with
                    // "R/t/".
                    Iterator<String> iterator = setDirs.iterator();
                    while(iterator.hasNext())
                    {
                        String strDir = iterator.next();
                        if(strDir.isEmpty())
                            continue;
                        if(strParent.isEmpty())
                        {
                            strParent = strDir;
                            continue;
                        }
                        if((strDir + "/").startsWith(strParent + "/"))
                            iterator.remove();
                        else
                            strParent = strDir;
                    }

                    ScanResult res = (ScanResult)task.res;
                    // Each remaining folder is walked fully by scanThumbnails, so dropping the
                    // nested ones avoids adding files twice.
                    for(String strDir : setDirs)
                        scanThumbnails(task, new File(strDir), res);
                }
                Log.d("CleanMaster.Workflow", "ScanThumbnail:" + String.valueOf(System.currentTimeMillis() - startTime) + "(ms)");
            }

            /* 扫描SD卡根目录 */
            File    file = Environment.getExternalStorageDirectory();
            if(file == null)
                throw new RuntimeException("CleanMaster.Engine.execute can't open SDCARD root dir");
            // One queue per dispatch thread; scanFiles picks a queue at random for each node.
            ScanDispatchThreadContext[] context = new ScanDispatchThreadContext[param.nMultiThreadCount];
            for(int i = 0; i < context.length; i++)
                context[i] = new ScanDispatchThreadContext();
            // Local class so each thread can reach the enclosing task. A thread runs until it
            // takes a permit and finds its queue empty, or until the task is cancelled.
            class ScanDispatchThread extends ThreadEx
            {
                private ScanDispatchThreadContext m_thdctx;

                public ScanDispatchThread(ScanDispatchThreadContext thdctx)
                {
                    super("ScanDispatchThread");
                    m_thdctx = thdctx;
                }

                @Override
                public void run()
                {
                    ScanParam   param = (ScanParam)task.param;
                    ScanResult  res = (ScanResult)task.res;
                    GarbageFile     file;
                    // strLastAbsoluteUrl and lastGetGarbageInfoResult are a per-thread cache of
                    // the previous classification, checked before the shared cache so consecutive
                    // files under the same garbage path need no lock.
                    String          strLastAbsoluteUrl = "";
                    GetGarbageInfoResult lastGetGarbageInfoResult = null;
                    while(true)
                    {
                        try
                        {
                            m_thdctx.fileAvailable.acquire();                               //! 等待被唤醒
                            /* 处理文件 */
                            try
                            {
                                m_thdctx.lock.lock();
                                if(m_thdctx.pendingFiles.isEmpty() == false)
                                    file = m_thdctx.pendingFiles.poll();
                                else
                                    file = null;
                            }
                            finally
                            {
                                m_thdctx.lock.unlock();
                            }
                            if(file == null)                                                //! 队列已空，文件扫描结束
                                break;

                            /* 获取垃圾信息，从上一次处理过的文件或者整理好的垃圾信息 */
                            GetGarbageInfoResult getGarbageInfoResult = null;
                            // Files under the previously handled path reuse its result without
                            // locking, but not a NOTGARBAGE one: every directory gets that, and
                            // "/sdcard/a/b.txt" must not inherit it from "/sdcard/a/". The null
                            // check covers the empty initial path.
                            if(lastGetGarbageInfoResult != null && lastGetGarbageInfoResult.type != Cmn.GARBAGE_TYPE.NOTGARBAGE && (file.strAbsoluteUrl + "/").startsWith(strLastAbsoluteUrl + "/"))
                                getGarbageInfoResult = lastGetGarbageInfoResult;
                            if(getGarbageInfoResult == null)
                            {
                                try
                                {
                                    res.rw.writeLock().lock();
                                    // floor() gives the greatest stored path not above this one;
                                    // if that path is the file or one of its folders, the file
                                    // lies in an already classified group. E.g. key "/sdcard/x"
                                    // matches "/sdcard/x/y", but not "/sdcard/x.y".
                                    String  strGroupUrl = res.listTempGarbageInfo.navigableKeySet().floor(file.strAbsoluteUrl);
                                    if(strGroupUrl != null && (file.strAbsoluteUrl + "/").startsWith(strGroupUrl + "/"))
                                        getGarbageInfoResult = res.listTempGarbageInfo.get(strGroupUrl);
                                }
                                finally
                                {
                                    res.rw.writeLock().unlock();
                                }
                            }
                            // Uncached paths are classified outside any lock, since getGarbageInfo
                            // takes the support and device locks itself. Only garbage results are
                            // stored in the shared cache, keyed by the lower-cased path.
                            if(getGarbageInfoResult == null)
                            {
                                getGarbageInfoResult = new GetGarbageInfoResult();
                                getGarbageInfo(param, file, getGarbageInfoResult);              /* 获取文件更具体的信息 */
                                try
                                {
                                    res.rw.writeLock().lock();
                                    if(getGarbageInfoResult.type != Cmn.GARBAGE_TYPE.NOTGARBAGE)
                                        res.listTempGarbageInfo.put(file.strAbsoluteUrl, getGarbageInfoResult);
                                }
                                finally
                                {
                                    res.rw.writeLock().unlock();
                                }
                            }
                            // Remembered even for NOTGARBAGE results; the check above then refuses
                            // to reuse them.
                            strLastAbsoluteUrl = file.strAbsoluteUrl;
                            lastGetGarbageInfoResult = getGarbageInfoResult;

                            /* 添加到垃圾文件列表 */
                            if(getGarbageInfoResult.type != Cmn.GARBAGE_TYPE.NOTGARBAGE)
                            {
                                try
                                {
                                    res.rw.writeLock().lock();
                                    // The icon is set on the scanned node before
                                    // pushGarbageFileToResult stores it in the result.
                                    file.icon = getGarbageInfoResult.icon;
                                    pushGarbageFileToResult(task, res, getGarbageInfoResult.type, getGarbageInfoResult.strKey, getGarbageInfoResult.strShowName, getGarbageInfoResult.bCritical, file);
                                }
                                finally
                                {
                                    res.rw.writeLock().unlock();
                                }
                            }
                            else
                            {
                                // Nodes that are not garbage, including every directory, count
                                // only toward the total file count.
                                try
                                {
                                    res.rw.writeLock().lock();
                                    ++ res.lFileCount;
                                }
                                finally
                                {
                                    res.rw.writeLock().unlock();
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                        }
                        finally
                        {
                            // Checked after every file, even one that threw; TASK_STATE_CANCELED
                            // stops the thread even with files still queued.
                            if(taskStateCheck(task) == TASK_STATE_CANCELED)       //! 防止死循环
                                break;
                        }
                    }
                    Log.d("CleanMaster.Workflow", "ScanDispatchThreadComplete!");
                }
            }
            // One thread per context; each consumes only its own queue.
            ScanDispatchThread[] thdList = new ScanDispatchThread[param.nMultiThreadCount];
            for(int i= 0; i < thdList.length; i++)
                thdList[i] = new ScanDispatchThread(context[i]);
            for(ScanDispatchThread thd : thdList)
                thd.start();
            long startTime = System.currentTimeMillis();
            LongRef     totalItemCount = new LongRef();
            // Returns only after every ScanFileThread has ended, so every node has been queued
            // before the end permits below are released.
            scanFiles(file, task, context, true, totalItemCount);
            Log.d("CleanMaster.Workflow", "ScanFiles:" + String.valueOf(System.currentTimeMillis() - startTime) + "(ms)");

            // Each queued file already has a permit, so after a thread has taken all of its files,
            // this extra permit finds the queue empty and ends the loop.
            for(ScanDispatchThreadContext thdctx : context)
                thdctx.fileAvailable.release();
            for(ScanDispatchThread thd : thdList)
            {
                try
                {
                    thd.join();
                }
                catch (Exception e)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
            }
            // App cache replies are awaited last, one permit per request issued above; the
            // interval during the file walk gives the replies time to arrive.
            for(int i = 0; i < nScanAppInfo; i++)
            {
                try
                {
                    semAppInfo.acquire();
                }
                catch (Exception e)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
            }

            String  strEndScan = m_ctx.getResources().getString(R.string.Engine_EndScan);
            if(m_bDebugMode)
                strEndScan += "(TimeCost:" + String.valueOf(System.currentTimeMillis() - task.tinfo.stat.lStartTime) + "ms)";
            callbackTextNotify(task, strEndScan);
            // Skipped when anything above throws; the finally block still records stats and
            // notifies onEnd.
            callbackFinish(task);
        }
        finally
        {
            // Stats are recorded for whatever the result holds, complete or partial.
            try
            {
                /* 统计临时用信息 */
                ScanResult  res = (ScanResult)task.res;
                for(Map.Entry<Cmn.GARBAGE_TYPE, GarbageGroup> entryGroup : res.listGarbageGroup.entrySet())
                {
                    if(entryGroup == null)
                        continue;
                    GarbageGroup group = entryGroup.getValue();
                    if(group == null)
                        continue;
                    stat.ranger("Engine.Scan.GarbageGroup." + group.type.toString() + ".FileCount", group.lFileCount);
                    stat.ranger("Engine.Scan.GarbageGroup." + group.type.toString() + ".Size", group.lSize);
                    stat.ranger("Engine.Scan.GarbageGroup." + group.type.toString() + ".ExpectCleanSize", group.lExpectCleanSize);
                }
                stat.ranger("Engine.Scan.Time", System.currentTimeMillis() - task.tinfo.stat.lStartTime);
                stat.ranger("Engine.Scan.Result.FileCount", res.lFileCount);
                stat.ranger("Engine.Scan.Result.CleanFileCount", res.lCleanFileCount);
                stat.ranger("Engine.Scan.Result.Size", res.lSize);
                stat.ranger("Engine.Scan.Result.ExpectCleanSize", res.lExpectCleanSize);
                stat.counter("Engine.Scan.Complete");
            }
            finally
            {
                /* 通知结束运行 */
                callbackEnd(task, false);
            }
        }
    }

    /**
     * A mutable long shared by all ScanFileThreads of one scan, counting the visited nodes found
     * in the FS cache.
     */
    private static class LongRef
    {
        AtomicLong  count = new AtomicLong();
    }

    // Size expected to be freed by compressing garbage of the given type; other types are freed whole.
    private long getExpectCleanSize(Cmn.GARBAGE_TYPE type, long size)
    {
        // Ratios mean original size over compressed size. With ratio 6, a 12,000,000-byte photo
        // gives 12,000,000 - 2,000,000 = 10,000,000 bytes saved; with video ratio 8, 8,000,000
        // bytes gives 7,000,000. Other types are assumed to be freed whole.
        if( type==Cmn.GARBAGE_TYPE.PICTURE || type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO )
        {
            return size - (long)(size/m_support.fPhotoExpectCompressRatio);
        }
        else if( type==Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT )
        {
            return size - (long)(size/m_support.fScreenshotExpectCompressRatio);
        }
        else if( type==Cmn.GARBAGE_TYPE.VIDEO )
        {
            return size - (long)(size/m_support.fVideoRecordExpectCompressRatio);
        }
        else
        {
            return size;
        }
    }

	/**
	 * The greatest key that is a prefix of strFile, or null. Keys that sort between a folder key
	 * and the file, such as "a/b.txt" between "a/" and "a/c.log", are stepped over.
	 */
	private static String floorPrefix(java.util.NavigableSet<String> keys, String strFile)
	{
		// The loop shortens the search key to the part strFile shares with the failed candidate.
		// For example, with keys "a/" and "a/b.txt" and file "a/c.log", floor gives "a/b.txt",
		// which is not a prefix. The shared part is "a/", and floor("a/") returns "a/", which is a
		// prefix. Each round searches at or below a shorter string, so the loop ends.
		String strKey = keys.floor(strFile);
		while(strKey != null && !strFile.startsWith(strKey))
		{
			int n = 0;
			while(strKey.charAt(n) == strFile.charAt(n))
				n++;
			strKey = keys.floor(strFile.substring(0, n));
		}
		return strKey;
	}

	/**
	 * Classifies one scanned path by trying, in order: white list, ads, leftover app data, caches,
	 * APK files, pictures, videos, music, GIFs, archives, documents and big files. The first rule
	 * that decides returns at once, and anything that reaches the end, or throws, is NOTGARBAGE.
	 * Matching uses the lower-cased path relative to the SD root, the same form as the support
	 * keys.
	 */
	private void getGarbageInfo(ScanParam param, GarbageFile garbageFile, GetGarbageInfoResult ret)
	{
		// Directories and the root itself are never garbage; only files are classified, and each
		// file inside a garbage folder is matched on its own.
		if(garbageFile.strAbsoluteUrl.length() <= Cmn.SDCARD_PATH_LEN || garbageFile.bDir)
		{
			ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
			return;
		}

		// Rules are stored relative to the SD root, so the root prefix is cut off: with root R, R
		// + "tencent/cache/x.dat" becomes "tencent/cache/x.dat".
		String strFile = garbageFile.strAbsoluteUrl.substring(Cmn.SDCARD_PATH_LEN);
		String strExt = Cmn.getFileExt(strFile);
		strExt = strExt.toLowerCase();
		// Every rule that matches without supplying its own icon keeps this default.
		ret.icon = m_resource.iconDefault;

		// The support read lock is held for the whole method, except around the two device lookups
		// below, which release it first so this thread never holds both locks.
		m_rwSupport.readLock().lock();

		try
		{
			// 如果包含再白名单中
			if(param.bIncludeWhiteListTest && !m_support.whites.isEmpty())
			{
				// 绝对路径正则表达式匹配
				String strKey = m_support.whites.ceilingKey(Cmn.REGEXP_PERFIX_LAST);

				// Every regular-expression rule is stored under a key starting with "REGEXP:". The
				// sub-map from "REGEXP:" up to the first key at or above Cmn.REGEXP_PERFIX_LAST
				// contains exactly those keys, so only they are tried as patterns.
				if(strKey != null && "REGEXP:".compareTo(strKey) <= 0)		// 大于才是比REGEXP:起始，对于空的字符串，会得到null，所以要判空
				{
					Set<String> subSet = m_support.whites.subMap("REGEXP:", true, strKey, false).navigableKeySet();
					for(String each : subSet)
					{
						// A white-listed file stops classification at once, before any garbage
						// rule is tried.
						if(Cmn.isUrlMatchByRegExp(strFile, each))
						{
							ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
							return;
						}
					}
				}

				// 最大前缀法
				String strBiggestPrifix = floorPrefix(m_support.whites.navigableKeySet(), strFile);
				// The greatest key that is a real prefix of the path counts; for example, key "a/"
				// matches "a/x.log".
				if(strBiggestPrifix != null && strFile.startsWith(strBiggestPrifix))
				{
					ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
					return;
				}
			}

			// 如果包含在广告中
			if(param.bIncludeAD && !m_support.ads.isEmpty())
			{
				// 绝对路径正则表达式匹配
				String strKey = m_support.ads.ceilingKey(Cmn.REGEXP_PERFIX_LAST);

				// Ad rules are checked the same way as the white list: patterns first, then the
				// greatest stored prefix.
				if(strKey != null && "REGEXP:".compareTo(strKey) <= 0)
				{
					Set<String> subSet = m_support.ads.subMap("REGEXP:", true, strKey, false).navigableKeySet();
					for(String each : subSet)
					{
						if(Cmn.isUrlMatchByRegExp(strFile, each))
						{
							// The matched rule supplies the Garbage key, the display name and the
							// critical flag; the icon comes from the first owner app when that app
							// is installed.
							Support.ADNode ad = m_support.ads.get(each);
							ret.strKey = ad.strPath;
							ret.strShowName = ad.strDesc;
							ret.type = Cmn.GARBAGE_TYPE.AD;
							ret.bCritical = ad.bCritical;
							if(!ad.ownerapps.isEmpty())
							{
								// Owner ids refer to keys of appinfos, which were loaded from the
								// same support data.
								int nAppIndex = ad.ownerapps.get(0);
								Support.AppInfo appInfo = m_support.appinfos.get(nAppIndex);
								if (appInfo != null)
								{
									Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(appInfo.strPackageName);
									if (installedAppInfo != null)
									{
										ret.icon = installedAppInfo.icon;
									}
								}
							}
							return;
						}
					}
				}

				// 最大前缀法
				String strBiggestPrifix = floorPrefix(m_support.ads.navigableKeySet(), strFile);
				if(strBiggestPrifix != null && strFile.startsWith(strBiggestPrifix))
				{
					Support.ADNode ad = m_support.ads.get(strBiggestPrifix);
					ret.strKey = ad.strPath;
					ret.strShowName = ad.strDesc;
					ret.type = Cmn.GARBAGE_TYPE.AD;
					ret.bCritical = ad.bCritical;
					if(!ad.ownerapps.isEmpty())
					{
						int nAppIndex = ad.ownerapps.get(0);
						Support.AppInfo appInfo = m_support.appinfos.get(nAppIndex);
						if (appInfo != null)
						{
							Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(appInfo.strPackageName);
							if (installedAppInfo != null)
							{
								ret.icon = installedAppInfo.icon;
							}
						}
					}
					return;
				}
			}

			// 判断是否是卸载残留的文件夹
			if(param.bIncludeUninstalledRemain && !m_support.appdatas.isEmpty())
			{
				// A pattern match is kept only until the prefix test below, which replaces it when
				// a plain prefix rule also matches.
				String strAppDataName = "";

				// 绝对路径正则表达式匹配
				String strKey = m_support.appdatas.ceilingKey(Cmn.REGEXP_PERFIX_LAST);

				if(strKey != null && "REGEXP:".compareTo(strKey) <= 0)
				{
					Set<String> subSet = m_support.appdatas.subMap("REGEXP:", true, strKey, false).navigableKeySet();
					for(String each : subSet)
					{
						if(Cmn.isUrlMatchByRegExp(strFile, each))
						{
							strAppDataName = each;
							break;
						}
					}
				}

				// 最大前缀法
				String strBiggestPrifix = floorPrefix(m_support.appdatas.navigableKeySet(), strFile);
				if(strBiggestPrifix != null && strFile.startsWith(strBiggestPrifix))
				{
					strAppDataName = strBiggestPrifix;
				}

				if(!strAppDataName.isEmpty())
				{
					// Owner package and app names are copied out while the support lock is held,
					// because the lock is released before Device is consulted.
					ArrayList<Pair<String,String>> commitOwnerList = new ArrayList<>();
					Support.AppData appData = m_support.appdatas.get(strAppDataName);
					if(appData != null)
					{
						for(Integer nOwnerApp : appData.ownerapps)
						{
							Support.AppInfo owner = m_support.appinfos.get(nOwnerApp);
							if(owner != null)
								commitOwnerList.add(new Pair<String, String>(owner.strPackageName, owner.strAppName));
						}
					}
					// The support lock is released so the device lock is never taken while it is
					// held, and it is taken again right after the lookup.
					m_rwSupport.readLock().unlock();

					boolean bHavaInstalledRemain = false;
					try
					{
						m_rwDevice.readLock().lock();

						for(int i = 0; i < commitOwnerList.size(); ++i)
						{
							if(m_device.installedApps.get(commitOwnerList.get(i).first) != null)
							{
								bHavaInstalledRemain = true;
								break;
							}
						}
					}
					finally
					{
						m_rwDevice.readLock().unlock();
					}
					m_rwSupport.readLock().lock();
					// Counts as leftover data only when at least one owner is known and none of
					// them is installed. For owners A and B with A installed, the path is not a
					// leftover and falls through to the cache rules.
					if(!bHavaInstalledRemain && !commitOwnerList.isEmpty())
					{
						Pair<String,String> uninstalled = commitOwnerList.get(0);
						ret.strKey = uninstalled.first;
						ret.strShowName = uninstalled.second;
						ret.type = Cmn.GARBAGE_TYPE.UNINSTALL_REMAIN;
						// Name and key come from the first owner in the list, and criticality from
						// the rule.
						ret.bCritical = appData.bCritical;
						Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(ret.strKey);
						if (installedAppInfo != null)
						{
							ret.icon = installedAppInfo.icon;
						}
						return;
					}
				}
			}

			// Cache rules are checked the same way as ads, and they supply the same fields.
			if (param.bIncludeCache && !m_support.caches.isEmpty())
			{
				// 绝对路径正则表达式匹配
				String strKey = m_support.caches.ceilingKey(Cmn.REGEXP_PERFIX_LAST);

				if(strKey != null && "REGEXP:".compareTo(strKey) <= 0)
				{
					Set<String> subSet = m_support.caches.subMap("REGEXP:", true, strKey, false).navigableKeySet();
					for(String each : subSet)
					{
						if(Cmn.isUrlMatchByRegExp(strFile, each))
						{
							Support.Cache cache = m_support.caches.get(each);
							ret.strKey = cache.strPath;
							ret.strShowName = cache.strDesc;
							ret.type = Cmn.GARBAGE_TYPE.CACHE;
							ret.bCritical = cache.bCritical;
							if(!cache.ownerapps.isEmpty())
							{
								int nAppIndex = cache.ownerapps.get(0);
								Support.AppInfo appInfo = m_support.appinfos.get(nAppIndex);
								if (appInfo != null)
								{
									Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(appInfo.strPackageName);
									if (installedAppInfo != null)
									{
										ret.icon = installedAppInfo.icon;
									}
								}
							}
							return;
						}
					}
				}

				// 最大前缀法
				String strBiggestPrifix = floorPrefix(m_support.caches.navigableKeySet(), strFile);
				if(strBiggestPrifix != null && strFile.startsWith(strBiggestPrifix))
				{
					Support.Cache cache = m_support.caches.get(strBiggestPrifix);
					ret.strKey = cache.strPath;
					ret.strShowName = cache.strDesc;
					ret.type = Cmn.GARBAGE_TYPE.CACHE;
					ret.bCritical = cache.bCritical;
					if(!cache.ownerapps.isEmpty())
					{
						int nAppIndex = cache.ownerapps.get(0);
						Support.AppInfo appInfo = m_support.appinfos.get(nAppIndex);
						if (appInfo != null)
						{
							Device.InstalledAppInfo installedAppInfo = m_device.installedApps.get(appInfo.strPackageName);
							if (installedAppInfo != null)
							{
								ret.icon = installedAppInfo.icon;
							}
						}
					}
					return;
				}
			}

			// 如果是APK
			if(strExt.compareTo("apk") == 0)
			{
				// APK metadata is read from the original-case path because the file system is
				// case-sensitive.
				try
				{
					Cmn.ApkInfo apkinfo = Cmn.getApkInfo(m_ctx, garbageFile.strOriginAbsoluteUrl);

					boolean bInstalled;
					// The support lock is released around the device lookup here as well, so the
					// two locks are never held together.
					m_rwSupport.readLock().unlock();
					try
					{
						m_rwDevice.readLock().lock();
						bInstalled = m_device.installedApps.get(apkinfo.strPackageName) != null;
					}
					finally
					{
						m_rwDevice.readLock().unlock();
					}
					m_rwSupport.readLock().lock();
					// When the flag for the APK's install state is off, classification falls
					// through to the remaining checks, where only the big-file rule can still
					// match by size.
					if (param.bIncludeInstalledAPKFile && bInstalled)
					{
						ret.strKey = strFile;
						ret.strShowName = apkinfo.strShowName;
						ret.type = Cmn.GARBAGE_TYPE.INSTALLED_APK;
						ret.icon = apkinfo.icon;
						return;
					}
					else if (param.bIncludeNotInstalledAPKFile && !bInstalled)
					{
						ret.strKey = strFile;
						ret.strShowName = apkinfo.strShowName;
						ret.type = Cmn.GARBAGE_TYPE.NOTINSTALLED_APK;
						ret.icon = apkinfo.icon;
						return;
					}
				}
				catch (IOException e)
				{
					// An APK that cannot be read is reported as a broken package of type
					// NOTINSTALLED_APK, regardless of bIncludeNotInstalledAPKFile.
					ret.strKey = strFile;
					ret.strShowName = m_ctx.getResources().getString(R.string.Engine_BrokenPackageFile);
					ret.type = Cmn.GARBAGE_TYPE.NOTINSTALLED_APK;
					return;
				}
				catch (Exception e)
				{
					// Any other failure is logged and the file goes on to the later checks.
					Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
				}
			}

			// Once the extension is a picture extension, the method returns here whatever the
			// outcome. A picture that is neither a qualifying photo nor a screenshot keeps the
			// result's default type and is never tested as a big file.
			if (param.bIncludePicture && m_support.pictureexts.contains(strExt))
			{
				Cmn.PICTURE_TYPE type = getPictureType(garbageFile.strOriginAbsoluteUrl);
				if (type == Cmn.PICTURE_TYPE.PHOTO)
				{
					// The file's content must confirm the format: photos must be JPEG and
					// screenshots PNG, whatever the extension says.
					if (FileTypeLookup.isFileJPEG(garbageFile.strOriginAbsoluteUrl))
					{
						ret.strKey = strFile;
						ret.strShowName = strFile;
						ret.type = Cmn.GARBAGE_TYPE.PICTURE_PHOTO;
						ret.icon = m_resource.iconPicturePhoto;
					}
				}
				else if (type == Cmn.PICTURE_TYPE.SCREENSHOT)
				{
					if (FileTypeLookup.isFilePNG(garbageFile.strOriginAbsoluteUrl))
					{
						ret.strKey = strFile;
						ret.strShowName = strFile;
						ret.type = Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT;
						ret.icon = m_resource.iconPictureScreenshot;
					}
				}
				return;
			}

			if (param.bIncludeVideo && m_support.videoexts.contains(strExt))
			{
				VideoCompressImplGL.VideoOptimizeParam vcp = new VideoCompressImplGL.VideoOptimizeParam();
				vcp.DefaultSetting();
				// Only videos that CheckVideoCompress accepts with the default optimize settings
				// are reported; the rest are explicitly marked NOTGARBAGE.
				if(VideoCompressImplGL.CheckVideoCompress(garbageFile.strOriginAbsoluteUrl, vcp))
				{
					ret.strKey = strFile;
					ret.strShowName = strFile;
					ret.type = Cmn.GARBAGE_TYPE.VIDEO;
					ret.icon = m_resource.iconVideo;
					ret.bCritical = false;
				}
				else
					ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
				return;
			}

			if (param.bIncludeMusic && m_support.musicexts.contains(strExt))
			{
				ret.strKey = strFile;
				ret.strShowName = strFile;
				ret.type = Cmn.GARBAGE_TYPE.MUSIC;
				ret.icon = m_resource.iconMusic;
				// Music, GIFs, archives, documents and big files are flagged critical, while
				// pictures, videos and APKs leave the flag as it was.
				ret.bCritical = true;
				return;
			}

			if (param.bIncludeGif && strExt.compareTo("gif") == 0)
			{
				ret.strKey = strFile;
				ret.strShowName = strFile;
				ret.type = Cmn.GARBAGE_TYPE.GIF;
				ret.icon = m_resource.iconGif;
				ret.bCritical = true;
				return;
			}

			if (param.bIncludeCompressed && m_support.compressedexts.contains(strExt))
			{
				ret.strKey = strFile;
				ret.strShowName = strFile;
				ret.type = Cmn.GARBAGE_TYPE.COMPRESSED;
				ret.icon = m_resource.iconCompressed;
				ret.bCritical = true;
				return;
			}

			if (param.bIncludeDocument && m_support.documentexts.contains(strExt))
			{
				ret.strKey = strFile;
				ret.strShowName = strFile;
				ret.type = Cmn.GARBAGE_TYPE.DOCUMENT;
				ret.icon = m_resource.iconDocument;
				ret.bCritical = true;
				return;
			}
			// The limit is 10 × 1024 × 1024 = 10,485,760 bytes, and a file must be strictly larger
			// to count.
			if (param.bIncludeBigFile && garbageFile.lSize > 1024 * 1024 * 10)
			{
				ret.strKey = strFile;
				ret.strShowName = m_ctx.getResources().getString(R.string.Engine_BigFile);
				ret.type = Cmn.GARBAGE_TYPE.BIGFILE;
				ret.icon = m_resource.iconBigFile;
				ret.bCritical = true;
				return;
			}
		}
		catch(Exception e)
		{
			Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
		}
		finally
		{
			m_rwSupport.readLock().unlock();
		}
		// Reached only when no rule returned, either by falling through or after an exception.
		ret.type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
	}

    /**
     * Sorts a picture into PHOTO or SCREENSHOT by keywords in its path, then keeps that type only
     * if the file passes the size and shape limits from Setting. Defaults: at least 1,048,576
     * bytes, both sides at least 1600 pixels, and a long-to-short side ratio of at most 10.
     * Anything else is UNKNOWN. For example, a 4000×3000 photo of 2.5 MB passes with ratio 1.33,
     * while a 1080×2400 screenshot fails on width.
     */
    private Cmn.PICTURE_TYPE getPictureType( String strFileName )
    {
        // A null name throws NullPointerException, but an empty name is answered without reading
        // support data.
        if( strFileName == null )
            throw new NullPointerException( "CleanMaster.Engine.getPictureType the picture file name is null" );

        if( strFileName.isEmpty() )
            return Cmn.PICTURE_TYPE.NOTPICTURE;

        Cmn.PICTURE_TYPE type = Cmn.PICTURE_TYPE.UNKNOWN;
        try
        {
            m_rwSupport.readLock().lock();

            // Substring match on the lower-cased whole path; photo keywords are tried first, so a
            // name matching both lists is PHOTO.
            String strLowerName = strFileName.toLowerCase();
            for( String strKeyword : m_support.picturekeywords )
            {
                if( strLowerName.contains( strKeyword ) )
                {
                    type = Cmn.PICTURE_TYPE.PHOTO;
                    break;
                }
            }

            if( type == Cmn.PICTURE_TYPE.UNKNOWN )
            {
                for( String strKeyword : m_support.screenshotkeywords )
                {
                    if( strLowerName.contains( strKeyword ) )
                    {
                        type = Cmn.PICTURE_TYPE.SCREENSHOT;
                        break;
                    }
                }
            }
        }
        finally
        {
            m_rwSupport.readLock().unlock();
        }

        // A name with no keyword returns before any file access.
        if( type == Cmn.PICTURE_TYPE.UNKNOWN )
            return type;

        // The size test comes first, so smaller files are rejected without decoding anything.
        if( new File( strFileName ).length() >= Setting.getInstance().getLong( "ImageCompress.MinPictureSize", 1024 * 1024 ) )
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( strFileName, opts );

            // The Setting lookup runs again for each side, and both sides must meet the same
            // minimum.
            if( (opts.outWidth > 0 && opts.outHeight > 0)
                    && (opts.outWidth >= Setting.getInstance().getLong( "ImageCompress.MinPictureSide", 1600 ))
                    && (opts.outHeight >= Setting.getInstance().getLong( "ImageCompress.MinPictureSide", 1600 )) )
            {
                // 宽高比取长边与短边之比
                float fRatio = opts.outHeight != 0 && opts.outWidth > opts.outHeight ? ((float) opts.outWidth / opts.outHeight) : 1.0f;
                // For a tall image the ratio is recomputed as height over width, so it is always
                // at least 1; a square gives 1.0.
                if( opts.outWidth != 0 && opts.outHeight > opts.outWidth )
                    fRatio = (float) opts.outHeight / opts.outWidth;

                // The ratio passes unless it is strictly greater than the limit: 16000×1600 gives
                // exactly 10.0 and passes with the default.
                if( !( fRatio > Setting.getInstance().getFloat( "ImageCompress.MaxPictureWidthHeightRatio", 10.0f ) ) )
                    return type;
            }
        }
        return Cmn.PICTURE_TYPE.UNKNOWN;
    }

    /**
     * Returns null for an unknown or already finished id; the public methods turn that into
     * InvalidParameterException.
     */
    private Task getTask( int nTaskID )
    {
        try
        {
            m_rwTask.readLock().lock();
            return m_tasks.get( nTaskID );
        }
        finally
        {
            m_rwTask.readLock().unlock();
        }
    }

    private void pushCompressTask( CompressTask ct, CleanDispatchThreadContext[] contexts )
    {
        // The context is picked at random: the product truncates to 0..65534 and the remainder
        // modulo the context count picks the index, which spreads jobs close to evenly.
        int nRand = (int)(Math.random() * 65535);
        CleanDispatchThreadContext ctx = contexts[nRand % contexts.length];

        // 分发tasks
        try
        {
            ctx.lock.lock();
            ctx.compressTasks.add( ct );
        }
        finally
        {
            ctx.lock.unlock();
        }
        // The permit is released after the lock is dropped, so a woken thread finds the job
        // already queued.
        ctx.semaphore.release();
    }

    /**
     * Adds one classified file to the result, creating its group and its Garbage on first use and
     * announcing each new level as a delta. Callers must hold the result's write lock; every
     * caller shown takes it first. A file whose flag is true marks its Garbage critical, and a
     * later false never clears it. For a 3,000,000-byte photo with ratio 6, the sizes grow by
     * 3,000,000 and the expected savings by 2,500,000.
     */
    private void pushGarbageFileToResult( Task task, ScanResult res, Cmn.GARBAGE_TYPE garbageType, String strShellAbsoluteUrl, String strShellName, boolean bIsMajor, GarbageFile garbageFile )
    {
        GarbageGroup gg = res.listGarbageGroup.get( garbageType );
        // 分析相同的GarbageGroup
        if( gg == null )
        {
            gg = new GarbageGroup();
            gg.type = garbageType;
            res.listGarbageGroup.put( garbageType, gg );
            res.deltas.add( new Result.DeltaInfo( gg ) );
            callbackResultChange( task );
        }

        Garbage g = gg.garbages.get( strShellAbsoluteUrl );
        if( g == null )
        {
            g = new Garbage();
            g.gg = gg;
            g.strKey = strShellAbsoluteUrl;
            g.strShowName = strShellName;
            gg.garbages.put( g.strKey, g );
            res.deltas.add( new Result.DeltaInfo( g ) );
            callbackResultChange( task );
        }
        garbageFile.g = g;

        if( bIsMajor )
            g.bCritical = bIsMajor;

        res.lSize           += garbageFile.lSize;
        res.lFileCount      ++;
        res.lCleanFileCount ++;
        gg.lSize            += garbageFile.lSize;
        gg.lFileCount       ++;
        g.lSize             += garbageFile.lSize;
        g.lFileCount        ++;
        if( gg.type == Cmn.GARBAGE_TYPE.PICTURE ||
            gg.type == Cmn.GARBAGE_TYPE.PICTURE_PHOTO ||
            gg.type == Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT ||
            gg.type == Cmn.GARBAGE_TYPE.VIDEO )
        {
            // Compressible types contribute only their estimated saving; every other type
            // contributes its full size.
            res.lExpectCleanSize += getExpectCleanSize( gg.type, garbageFile.lSize );
            gg .lExpectCleanSize += getExpectCleanSize( gg.type, garbageFile.lSize );
            g  .lExpectCleanSize += getExpectCleanSize( gg.type, garbageFile.lSize );
        }
        else
        {
            res.lExpectCleanSize += garbageFile.lSize;
            gg .lExpectCleanSize += garbageFile.lSize;
            g  .lExpectCleanSize += garbageFile.lSize;
        }

        try
        {
            // The result stores what clone returns, keyed by the lower-cased path. If cloning
            // throws, the file is counted above but missing from g.files.
            GarbageFile clone = garbageFile.clone();
            g.files.put( garbageFile.strAbsoluteUrl, clone );
            res.deltas.add( new Result.DeltaInfo( clone ) );
            callbackResultChange( task );
        }
        catch( Exception e )
        {
            Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
        }

        callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_AnalyzeFile ) + garbageFile.strOriginAbsoluteUrl );
        // Logged when the garbage count reaches each multiple of 100.
        if( res.lCleanFileCount % 100 == 0 )
            Log.d( "CleanMaster.Workflow", "GarbageFileCount:" + String.valueOf( res.lCleanFileCount ) + " GarbageFileSize:" + Cmn.getStorageSize( res.lExpectCleanSize, true ) );
    }

    /**
     * Records one rule path for directory pruning in scanFiles. The deepest rule path seen raises
     * nMaxValidDirectoryDepth, which limits how deep the walk lists children. A path that
     * Cmn.toExtractPath reduces to an empty string is ignored, and the caller must hold the
     * support write lock.
     */
    private void pushToGarbagePathList( String strUrl )
    {
        String strIndex = Cmn.toExtractPath( strUrl );
        if( strIndex.isEmpty() )
            return;

        int nCurPathDepth = Cmn.getPathDepth( strUrl );
        if( nCurPathDepth > m_support.nMaxValidDirectoryDepth )
        {
            m_support.nMaxValidDirectoryDepth = nCurPathDepth;
        }
        m_support.garbagepaths.add( strIndex );
    }

    //---------------------------------------------------------------------------
    // 扫描所有子文件节点并塞入到扫描线程待处理队列中
    private void scanFiles( File file, Task task, ScanDispatchThreadContext[] sdtcs, boolean bCheckGarbagePath, LongRef totalItemCount )
    {
        // 线程用于扫描目录下所有子结点
        class ScanFileThread extends ThreadEx
        {
            /**
             * Every worker sees the whole pool: it hands children to random workers and checks all
             * of them before deciding the scan is idle.
             */
            public ScanFileThread[]     thds;
            /**
             * One permit per node added to this worker's queue.
             */
            public Semaphore            sem     = new Semaphore(0);
            /**
             * Guards this worker's queue; the idle check also takes it while reading bBusy and the
             * queue.
             */
            public Lock                 lr      = new ReentrantLock();
            /**
             * Each entry is a file plus whether rule-based pruning still applies under it. Once a
             * directory exactly matches a rule path, its whole subtree is walked without pruning.
             */
            public Queue< Pair<File,Boolean> > tasks
                                        = new LinkedList<>();
            /**
             * Set while a node is being handled, so the idle check never ends the scan while a
             * worker may still queue children.
             */
            public volatile boolean     bBusy;

            public ScanFileThread(){ super( "ScanFileThread" ); }

            @Override
            public void run()
            {
                // Handles one node per pass. The inner loop breaks after each node, and this outer
                // loop also restarts after a logged exception, until the task is cancelled.
                do
                {
                    try
                    {
                        while( true )
                        {
                            // A worker quits after one second without a permit once no worker
                            // holds a node and every queue is empty, or the task is cancelled.
                            // This is also what ends the whole scan: all threads return and the
                            // joins in scanFiles complete.
                            bBusy = false;
                            if( !sem.tryAcquire( 1000, TimeUnit.MILLISECONDS ) )
                            {
                                boolean bWorkLeft = false;
                                for( ScanFileThread thd : thds )
                                {
                                    thd.lr.lock();
                                    bWorkLeft |= thd.bBusy || !thd.tasks.isEmpty();
                                    thd.lr.unlock();
                                }
                                if( !bWorkLeft || task.state.get() == TASK_STATE_CANCELED )
                                    return;
                                continue;
                            }
                            bBusy = true;

                            Pair<File,Boolean> fileNode = null;
                            try
                            {
                                lr.lock();
                                if( !tasks.isEmpty() ) fileNode = tasks.poll();
                            }
                            finally
                            {
                                lr.unlock();
                            }
                            // A permit without a queued node ends this worker.
                            if( fileNode == null )
                                return;

                            File    curFile = fileNode.first;
                            boolean bCheck  = fileNode.second;
                            String  strAbsoluteUrl = curFile.getAbsolutePath();

                            // Progress is the number of visited nodes found in the FS cache out of
                            // the cache's size: with 5,000 cached entries, 1,200 matching visits
                            // report 1,200 of 5,000. Nodes deeper than the cache never count.
                            if( strAbsoluteUrl.length() > Cmn.SDCARD_PATH_LEN )
                            {
                                long lCount;
                                try
                                {
                                    m_rwFS.readLock().lock();

                                    lCount = m_fs.nodes.size();
                                    FS.FileRecord tmp = new FS.FileRecord();
                                    tmp.strUrl = strAbsoluteUrl;
                                    FS.FileRecord node = m_fs.nodes.floor( tmp );
                                    // Equality ignores case, matching how the cache is ordered.
                                    if( node != null )
                                        if( node.strUrl.compareToIgnoreCase( tmp.strUrl ) == 0 )
                                            totalItemCount.count.incrementAndGet();
                                }
                                finally
                                {
                                    m_rwFS.readLock().unlock();
                                }

                                callbackProgress( task, "TotalItemCount", totalItemCount.count.get(), lCount );
                            }

                            // Directories get a trailing "/" so rule paths and prefix checks line
                            // up: "R/tencent" becomes "R/tencent/".
                            boolean bIsDir = curFile.isDirectory();
                            if( bIsDir && !strAbsoluteUrl.endsWith( "/" ) )
                                strAbsoluteUrl += "/";

                            callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_ScanFile ) + strAbsoluteUrl );

                            // Prunes a directory that cannot lead to any rule path by looking at
                            // its two neighbours in the sorted garbagepaths set, after cutting a
                            // "/|" suffix from each. Each flag starts true and turns false only
                            // when its neighbour is longer than the directory key and does not
                            // start with it; the directory is skipped only when both end false.
                            // For example, with rules "a/x/" and "c/y/", "b/" is skipped, while
                            // "a/" is kept because no rule sorts at or below it.
                            try
                            {
                                // 仅用于目录
                                m_rwSupport.readLock().lock();
                                // 判断所有子目录是否均不匹配，即现有的路径不是目标路径的子路径，因为有可能是目标路径的父目录
                                if( bCheck && bIsDir && strAbsoluteUrl.length() > Cmn.SDCARD_PATH_LEN )
                                {
                                    String strCurKey = strAbsoluteUrl.substring( Cmn.SDCARD_PATH_LEN ).toLowerCase();
                                    boolean bCurMatchLess   = true;
                                    boolean bCurMatchMore   = true;

                                    // <= strCurDir
                                    String strMatch = m_support.garbagepaths.floor( strCurKey );
                                    if( strMatch != null )
                                    {
                                        String strRealMatch;
                                        int nPos = strMatch.indexOf( "/|" );
                                        if( nPos != -1 )
                                            strRealMatch = strMatch.substring( 0, nPos );
                                        else
                                            strRealMatch = strMatch;

                                        // 注意通配符
                                        if( strCurKey.length() < strRealMatch.length() )
                                        {
                                            if( strRealMatch.startsWith( strCurKey ) )
                                                bCurMatchLess = true;
                                            else
                                                bCurMatchLess = false;
                                        }
                                        else if( strCurKey.length() == strRealMatch.length() )
                                        {
                                            if( strCurKey.compareTo( strRealMatch ) == 0 )
                                                bCheck = false;
                                            bCurMatchLess = true;
                                        }
                                    }

                                    // >= strCurDir
                                    strMatch = m_support.garbagepaths.ceiling( strCurKey );
                                    if( strMatch != null )
                                    {
                                        String strRealMatch;
                                        int nPos = strMatch.indexOf( "/|" );
                                        if( nPos != -1 )
                                            strRealMatch = strMatch.substring( 0, nPos );
                                        else
                                            strRealMatch = strMatch;

                                        // 注意通配符
                                        if( strCurKey.length() < strRealMatch.length() )
                                        {
                                            if( strRealMatch.startsWith( strCurKey ) )
                                                bCurMatchMore = true;
                                            else
                                                bCurMatchMore = false;
                                        }
                                        else if( strCurKey.length() == strRealMatch.length() )
                                        {
                                            if( strCurKey.compareTo( strRealMatch ) == 0 )
                                                bCheck = false;
                                            bCurMatchMore = true;
                                        }
                                    }

                                    if( !bCurMatchLess && !bCurMatchMore )
                                        continue;
                                }
                            }
                            finally
                            {
                                m_rwSupport.readLock().unlock();
                            }

                            // 找到一个赛马的目标任务
                            int nRand = (int)(Math.random() * 65535);
                            // The classification queue is chosen at random, independently of which
                            // worker walks the node.
                            ScanDispatchThreadContext fthc = sdtcs[nRand % sdtcs.length];

                            // 分发tasks
                            GarbageFile nodeSummary = new GarbageFile();
                            // The original case is kept for file operations, and the lower-cased
                            // copy is used for matching and as the result key.
                            nodeSummary.strOriginAbsoluteUrl = strAbsoluteUrl;
                            nodeSummary.strAbsoluteUrl = nodeSummary.strOriginAbsoluteUrl.toLowerCase();
                            nodeSummary.bDir = bIsDir;
                            if( nodeSummary.bDir )
                                nodeSummary.lSize = 0;
                            else
                                nodeSummary.lSize = curFile.length();
                            nodeSummary.nDepth = Cmn.getPathDepth( nodeSummary.strOriginAbsoluteUrl );
                            try
                            {
                                fthc.lock.lock();
                                fthc.pendingFiles.add( nodeSummary );
                            }
                            finally
                            {
                                fthc.lock.unlock();
                            }
                            // Directories are queued as well, so they reach the dispatch threads
                            // and count toward the total file count.
                            fthc.fileAvailable.release();

                            // 放入到待扫描列表中
                            if( nodeSummary.bDir && nodeSummary.nDepth <= m_support.nMaxValidDirectoryDepth )
                            {
                                // Children are listed only down to nMaxValidDirectoryDepth, so
                                // files below that depth are never visited. A directory that
                                // cannot be listed is logged and skipped.
                                File[] files = curFile.listFiles();
                                if( files == null )
                                {
                                    Log.e( "CleanMaster.Exception", "Can't scan files for garbage, Path=" + strAbsoluteUrl );
                                }
                                else
                                {
                                    for( File f : files )
                                    {
                                        if( f != null )
                                        {
                                            // Each child goes to a random worker with its parent's
                                            // pruning flag, spreading a wide directory across the
                                            // pool.
                                            int i = (int)(Math.random() * 65535) % thds.length;
                                            ScanFileThread balanceTask = thds[ i ];
                                            if( balanceTask != null )
                                            {
                                                try
                                                {
                                                    Pair<File,Boolean> p = new Pair<File,Boolean>( f, bCheck );
                                                    balanceTask.lr.lock();
                                                    balanceTask.tasks.add( p );
                                                }
                                                finally
                                                {
                                                    balanceTask.lr.unlock();
                                                }
                                                balanceTask.sem.release();
                                            }

                                            // Stops enqueueing further children once the task
                                            // state is TASK_STATE_CANCELED.
                                            if( taskStateCheck( task ) == TASK_STATE_CANCELED )
                                                break;
                                        }
                                    }
                                }
                            }
                            // One node per pass, so the do-while's cancellation check runs between
                            // nodes.
                            break;
                        }
                    }
                    catch( InterruptedException e )
                    {
                        // An interrupt ends this worker without the idle check.
                        return;
                    }
                    catch( Exception e )
                    {
                        Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
                    }
                }
                while( taskStateCheck( task ) != TASK_STATE_CANCELED );
            }
        };

        // 1. 初始化线程池
        ScanFileThread[]    thds    = new ScanFileThread[ ((ScanParam)task.param).nMultiThreadCount * 2 ];
        // The pool is twice the dispatch thread count; listing directories waits on storage more
        // than classification does.
        for( int i = 0; i < thds.length; i++ )
            thds[i] = new ScanFileThread();

        // thds must be set on every worker before any starts, because run reads it for the idle
        // check and for handing out children.
        for( ScanFileThread thd : thds ) thd.thds = thds;
        // 2. 启动所有扫描线程
        for( ScanFileThread thd : thds ) thd.start();
        // 3. 放入第一个任务
        int nRand = (int)(Math.random() * 65535);
        // The root goes to one random worker; the rest of the walk is spread from there.
        ScanFileThread balanceTask = thds[ nRand % thds.length ];
        try
        {
            Pair<File,Boolean> p = new Pair<File,Boolean>( file, bCheckGarbagePath );
            balanceTask.lr.lock();
            balanceTask.tasks.add( p );
        }
        finally
        {
            balanceTask.lr.unlock();
        }
        balanceTask.sem.release();
        // 4. 等待所有扫描线程结束
        for( ScanFileThread thd : thds )
        {
            try
            {
                // Workers end only through the idle check or cancellation, so this join returns
                // once the walk is finished.
                thd.join();
            }
            catch( Exception e )
            {
                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
            }
        }
    }

    /**
     * Recursively adds every file under a thumbnail folder as THUMBNAIL. They all fall under one
     * Garbage keyed by the localized thumbnail label, with an empty display name. A folder that
     * cannot be listed is logged and skipped.
     */
    private void scanThumbnails( Task task, File file, ScanResult res )
    {
        if( !file.exists() )
            return;

        if( file.isDirectory() )
        {
            File[] files = file.listFiles();
            if( files == null )
            {
                Log.e( "CleanMaster.Exception", "Can't scan files when scan thumbnails, Path=" + file.getAbsolutePath() );
                return;
            }
            for( File f : files )
                scanThumbnails( task, f, res );
        }
        else
        {
            GarbageFile gf = new GarbageFile();
            gf.lSize = file.length();
            gf.strOriginAbsoluteUrl = file.getAbsolutePath();
            gf.strAbsoluteUrl = gf.strOriginAbsoluteUrl.toLowerCase();

            callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_ScanFile ) + gf.strOriginAbsoluteUrl );
            try
            {
                // The result's write lock is taken once per file, as pushGarbageFileToResult
                // requires.
                res.rw.writeLock().lock();
                pushGarbageFileToResult( task, res, Cmn.GARBAGE_TYPE.THUMBNAIL, m_ctx.getResources().getString( R.string.Engine_Thumbnail ), "", false, gf );
            }
            finally
            {
                res.rw.writeLock().unlock();
            }
        }
    }

    //---------------------------------------------------------------------------
    private int taskStateBegin( Task task )
    {
        // Returns EXECUTING only after this caller itself moves the state from READY to EXECUTING.
        // While the state is PAUSED it blocks on semState and retries; any other state returns
        // CANCELED at once. An interrupted wait is logged and the loop tries again.
        while( !task.state.compareAndSet( TASK_STATE_READY, TASK_STATE_EXECUTING ) )
        {
            // The CAS fails when the task has already left READY, so a second begin on the same
            // task returns CANCELED.
            if( task.state.get() != TASK_STATE_PAUSED )
                return TASK_STATE_CANCELED;

            try
            {
                task.semState.acquire();
            }
            catch( Exception e )
            {
                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
            }
        }

        return TASK_STATE_EXECUTING;
    }

    private int taskStateCheck( Task task )
    {
        // Called at each stopping point in the workers; READY and EXECUTING both mean carry on.
        int state = task.state.get();
        if( state == TASK_STATE_PAUSED )
        {
            try
            {
                // Returns EXECUTING after the permit without rereading the state, so a change made
                // while blocked is only seen on the next check. The permit is handed on, so one resume
                // wakes every waiting thread; the next pause drains it.
                task.semState.acquire();
                task.semState.release();
                return TASK_STATE_EXECUTING;
            }
            catch( Exception e )
            {
                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
                return TASK_STATE_EXECUTING;
            }
        }
        else if( state == TASK_STATE_CANCELED )
        {
            return TASK_STATE_CANCELED;
        }
        else
        {
            return TASK_STATE_EXECUTING;
        }
    }

    /**
     * Marks a task cancelled and notifies onEnd with true without waiting: workers stop at their
     * next state check. An unknown or finished id throws InvalidParameterException, as do negative
     * ids.
     */
    public void cancel( int nTaskID )
    {
        if( nTaskID < 0 )
            throw new InvalidParameterException( "CleanMaster.Engine.cancel nTaskID is below zero" );

        // A paused task is first resumed so threads blocked on semState wake and can observe the
        // TASK_STATE_CANCELED set below.
        if( getTaskState( nTaskID ) == TASK_STATE_PAUSED )
            resume( nTaskID );

        // Looked up after the possible resume; if the task finished in between, this throws.
        Task task = getTask( nTaskID );
        if( task == null )
            throw new InvalidParameterException( "CleanMaster.Engine.cancel the task is not exist" );

        try
        {
            task.lrState.lock();
            AppMain.getInstance().getStat().counter( "Engine.Cancel." + task.param.method.toString() );
            // Set under lrState so it cannot interleave with pause or resume on another thread.
            task.state.set( TASK_STATE_CANCELED );
        }
        finally
        {
            task.lrState.unlock();
        }

        callbackEnd( task, true );
    }

    /**
     * Starts a scan or clean for param and returns its task id immediately; any other method
     * returns -1 without creating a task. The worker is started and added to m_thds under the same
     * write lock, and the worker's own removal needs that lock, so the add always happens before
     * the removal.
     */
    public int execute( final Param param )
    {
        if( param == null )
            throw new NullPointerException( "CleanMaster.Engine.execute param is null" );

        int nTaskID;
        if( param.method == Cmn.METHOD.SCAN )
        {
            Task task = allocTask();
            nTaskID = task.nTaskID;
            // param and res are set before the thread starts, so a cancel right after execute
            // finds them.
            task.param  = param;
            // The scan fills this new result; listeners get it through every onResultChanged and
            // onFinish.
            task.res    = new ScanResult();
            try
            {
                m_rwThds.writeLock().lock();

                ThreadEx thd = new ThreadEx( "ScanThread" )
                {
                    @Override
                    public void run()
                    {
                        executeScan( task );

                        // 清理Task
                        try
                        {
                            m_rwTask.writeLock().lock();
                            try
                            {
                                // After this removal getTaskState, pause, resume and cancel for
                                // the id throw InvalidParameterException.
                                m_tasks.remove( task.nTaskID );
                            }
                            catch( Exception e )
                            {
                                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
                            }
                        }
                        finally
                        {
                            m_rwTask.writeLock().unlock();
                        }

                        // 清理线程对象
                        try
                        {
                            m_rwThds.writeLock().lock();
                            try
                            {
                                m_thds.remove( this );
                            }
                            catch( Exception e )
                            {
                                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
                            }
                        }
                        finally
                        {
                            m_rwThds.writeLock().unlock();
                        }

                        Log.d( "CleanMaster.Workflow", "ScanThreadComplete!" );
                    }
                };
                thd.start();
                // Added after start, still inside the write lock; a thread that finishes
                // immediately waits on this lock before removing itself.
                m_thds.add( thd );
            }
            finally
            {
                m_rwThds.writeLock().unlock();
            }
        }
        else if( param.method == Cmn.METHOD.CLEAN )
        {
            Task task = allocTask();
            nTaskID = task.nTaskID;
            task.param = param;
            // A clean records into a new CleanResult; the scan result it works on comes from
            // CleanParam.scanres.
            task.res = new CleanResult();

            try
            {
                m_rwThds.writeLock().lock();

                ThreadEx thd = new ThreadEx( "CleanThread" )
                {
                    @Override
                    public void run()
                    {
                        executeClean( task );

                        // 清理Task
                        try
                        {
                            m_rwTask.writeLock().lock();
                            try
                            {
                                m_tasks.remove( task.nTaskID );
                            }
                            catch( Exception e )
                            {
                                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
                            }
                        }
                        finally
                        {
                            m_rwTask.writeLock().unlock();
                        }

                        // 清理线程对象
                        try
                        {
                            m_rwThds.writeLock().lock();
                            try
                            {
                                m_thds.remove( this );
                            }
                            catch( Exception e )
                            {
                                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
                            }
                        }
                        finally
                        {
                            m_rwThds.writeLock().unlock();
                        }

                        Log.d( "CleanMaster.Workflow", "CleanThreadComplete!" );
                    }
                };
                thd.start();
                m_thds.add( thd );
            }
            finally
            {
                m_rwThds.writeLock().unlock();
            }
        }
        else
        {
            return -1;
        }

        return nTaskID;
    }

    public boolean getDebugMode()
    {
        return m_bDebugMode;
    }

    /**
     * Returns null when execute has allocated the task but not yet assigned param.
     */
    public Param getParam(int nTaskID){
        if( nTaskID < 0 )
            throw new InvalidParameterException("CleanMaster.Engine.getParam nTaskID is below zero");

        Task t = getTask(nTaskID);
        if( t == null )
            throw new InvalidParameterException("CleanMaster.Engine.getParam the task is not exist");

        return t.param;
    }

    public GlobalStat getStat(){ return m_stat; }

    /**
     * Reads the state under lrState, so it never sees an update that cancel, pause or resume is
     * still in the middle of making.
     */
    public int getTaskState(int nTaskID){
        if( nTaskID < 0 )
            throw new InvalidParameterException("CleanMaster.Engine.getTaskState nTaskID is below zero");

        Task t = getTask(nTaskID);
        if( t == null )
            throw new InvalidParameterException("CleanMaster.Engine.getTaskState the task is not exist");

        try{
            t.lrState.lock();
            return t.state.get();
        }finally {
            t.lrState.unlock();
        }
    }

    /**
     * Counts only scan and clean threads; prepare threads are not tracked.
     */
    public boolean hasTaskRunning(){
        boolean bRet = true;

        try {
            m_rwThds.readLock().lock();
            bRet = !m_thds.isEmpty();
        }finally {
            m_rwThds.readLock().unlock();
        }

        return bRet;
    }

    /**
     * Creates the application folder and loads cleaning history; a second call throws. A plain
     * file occupying the folder's path is deleted and replaced by a directory, and a failure to
     * create the directory throws IOException.
     */
    public void initialize() throws IOException {

        if( isInitialized() )
            throw new UnsupportedOperationException("CleanMaster.Engine.initialize has initialized");

        File f = new File( Cmn.APP_PATH );

        // 创建APP文件夹
        if( !f.exists() ){
            // 创建文件夹出错，抛出无法创建db文件夹异常
            if( !f.mkdirs() )
                throw new IOException("CleanMaster.Engine.initialize can't create db path");
        }
        else if (!f.isDirectory()) {

            if (!f.delete()) {
                Log.e("CleanMaster.Exception", "Can't delete the same name file about APP_PATH");
            }

            // 创建文件夹出错，抛出无法创建db文件夹异常
            if( !f.mkdirs() )
                throw new IOException("CleanMaster.Engine.initialize can't create db path");
        }

        loadHistory();

        m_bInitialized = true;
    }

    public boolean isInitialized(){
        return m_bInitialized;
    }

    public boolean isStartupted() {
        return m_bStartuped;
    }

    /**
     * Returns the live object without locking; a clean in progress may be merging into it.
     */
    public History getHistory()
    {
        return m_history;
    }

    public void loadHistory() {
        try {
            m_rwHistory.writeLock().lock();
            m_history.nodes.clear();

            Cmn.GARBAGE_TYPE[] gts = {Cmn.GARBAGE_TYPE.NOTGARBAGE, Cmn.GARBAGE_TYPE.AD, Cmn.GARBAGE_TYPE.CACHE,
                    Cmn.GARBAGE_TYPE.INSTALLED_APK, Cmn.GARBAGE_TYPE.NOTINSTALLED_APK, Cmn.GARBAGE_TYPE.UNINSTALL_REMAIN,
                    Cmn.GARBAGE_TYPE.PICTURE, Cmn.GARBAGE_TYPE.PICTURE_PHOTO, Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT,
                    Cmn.GARBAGE_TYPE.VIDEO, Cmn.GARBAGE_TYPE.MUSIC, Cmn.GARBAGE_TYPE.GIF,
                    Cmn.GARBAGE_TYPE.COMPRESSED, Cmn.GARBAGE_TYPE.DOCUMENT, Cmn.GARBAGE_TYPE.BIGFILE,
                    Cmn.GARBAGE_TYPE.APPCACHE, Cmn.GARBAGE_TYPE.THUMBNAIL};

            for (Cmn.GARBAGE_TYPE gt : gts) {
                long lCount = -1;
                long lSize = -1;

                lCount = Setting.getInstance().getLong("Engine.History.Clean.Count." + gt.toString(), lCount);
                lSize = Setting.getInstance().getLong("Engine.History.Clean.Size." + gt.toString(), lSize);

                if (lCount != -1 && lSize != -1) {
                    CleanResult.Node n = new CleanResult.Node();
                    n.type = gt;
                    n.lCount = lCount;
                    n.lSize = lSize;

                    m_history.nodes.put(gt, n);
                }
            }
        }finally {
            m_rwHistory.writeLock().unlock();
        }
    }

    /**
     * Package names are matched in lower case, the form they were stored in; null or empty returns
     * false.
     */
    public boolean isCriticalApp(String strPackageName){
        if( strPackageName == null || strPackageName.isEmpty() )
            return false;

        try {
            m_rwSupport.readLock().lock();
            if (m_support.criticalapps.containsKey(strPackageName.toLowerCase()))
                return true;
        }finally {
            m_rwSupport.readLock().unlock();
        }

        return false;
    }

    /**
     * Loads Support from the binary cache written by saveSupportToBinary. The file must pass a
     * size check. It is then decrypted to a ".temp" sibling and read section by section in exactly
     * the writer's order. The header value is checked (0x73 is 115, the value the writer puts
     * there), and so is version 7. Any mismatch or read error returns false, and the temporary
     * file is deleted in every case.
     */
    public boolean loadSupportFromBinary(){
        // 解密文件
        File f;

        f = new File(Cmn.SUPPORTBINARY_NAME);
        // A file below the threshold is deleted so prepare falls back to the bundled database and
        // rewrites the cache.
        if( f.length() < 556032 ){
            Log.e("CleanMaster.Exception", "The support binary file is too small, maybe broken!");
            if( !f.delete() ){
                Log.e("CleanMaster.Exception", "Delete broken binary file failed!");
            }
            return false;
        }

        try {
            // A failure here is only logged; the open below then fails and the method returns
            // false.
            Crypt.CryptFile(Cmn.SUPPORTBINARY_NAME, Cmn.SUPPORTBINARY_NAME + ".temp", "Hello World!".getBytes("UTF-8" ));
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
        }

        InputStream is                  = null;
        InputStream bis                 = null;
        DataInputStream dis             = null;
        boolean bDeleteTempFileResult   = false;
        try{
            is = new FileInputStream(Cmn.SUPPORTBINARY_NAME + ".temp");
            // A 1,048,576-byte (1 MiB) buffer keeps the many small reads from hitting the file
            // each time.
            bis = new BufferedInputStream(is, 1048576);
            dis = new DataInputStream(bis);

            if( dis.readInt() != 0x73 ){
                return false;
            }

            //读数据
            int nMajorVersion   = dis.readInt();
            int nCount;

            // The version must match the value saveSupportToBinary writes; change both together
            // when the layout changes.
            if( nMajorVersion != 7 )
                return false;

            {
                // 广告信息转入内存
                nCount = dis.readInt();
                // Each record is path, description, owner count, owner ids, regexp flag and
                // critical flag. Regexp rules keep their "REGEXP:" key, but the bare pattern goes
                // to the pruning list: "REGEXP:foo/.*" adds "foo/.*".
                for(int i = 0; i < nCount; i++){
                    Support.ADNode ad = new Support.ADNode();
                    ad.strPath = Cmn.streamReadStringUtf8(dis);
                    ad.strDesc = Cmn.streamReadStringUtf8(dis);

                    int nOwnerAppCount = dis.readInt();
                    for(int j = 0; j < nOwnerAppCount; j++){
                        ad.ownerapps.add(dis.readInt());
                    }

                    ad.bRegExp      = dis.readBoolean();
                    ad.bCritical    = dis.readBoolean();

                    m_support.ads.put(ad.strPath, ad);

                    if( ad.bRegExp )
                        pushToGarbagePathList(ad.strPath.substring("REGEXP:".length()));
                    else
                        pushToGarbagePathList(ad.strPath);
                }

                // APK目录信息
                nCount  = dis.readInt();
                for(int i = 0; i < nCount; i++){
                    String strPath = Cmn.streamReadStringUtf8(dis);
                    m_support.apkpaths.add(strPath);
                    pushToGarbagePathList(strPath);
                }

                // APP信息
                nCount  = dis.readInt();
                // Package names are lower-cased again on read, matching the keys used by the
                // device lookups.
                for(int i = 0; i < nCount; i++){
                    Support.AppInfo app   = new Support.AppInfo();

                    app.id              = dis.readInt();
                    app.strPackageName  = Cmn.streamReadStringUtf8(dis).toLowerCase();
                    app.strAppName      = Cmn.streamReadStringUtf8(dis);

                    m_support.appinfos.put(app.id, app);
                }

                // APP安装路径
                nCount  = dis.readInt();
                for(int i = 0; i < nCount; i++){
                    Support.AppPath app   = new Support.AppPath();
                    app.strPath         = Cmn.streamReadStringUtf8(dis);

                    int nOwnerAppCount  = dis.readInt();
                    for(int j = 0; j < nOwnerAppCount; j++){
                        app.ownerapps.add(dis.readInt());
                    }

                    m_support.apppaths.put(app.strPath, app);
                    pushToGarbagePathList(app.strPath);
                }

                // 缓存信息
                nCount  = dis.readInt();
                for(int i = 0; i < nCount; i++){
                    Support.Cache cache = new Support.Cache();
                    cache.strPath = Cmn.streamReadStringUtf8(dis);
                    cache.strDesc = Cmn.streamReadStringUtf8(dis);

                    int nOwnerAppCount  = dis.readInt();
                    for(int j = 0; j < nOwnerAppCount; j++){
                        cache.ownerapps.add(dis.readInt());
                    }

                    cache.bRegExp      = dis.readBoolean();
                    cache.bCritical    = dis.readBoolean();

                    m_support.caches.put(cache.strPath, cache);

                    if( cache.bRegExp )
                        pushToGarbagePathList(cache.strPath.substring("REGEXP:".length()));
                    else
                        pushToGarbagePathList(cache.strPath);
                }

                // 应用数据信息
                nCount  = dis.readInt();
                for(int i = 0; i < nCount; i++){
                    Support.AppData appdata   = new Support.AppData();
                    appdata.strPath = Cmn.streamReadStringUtf8(dis);
                    appdata.strDesc = Cmn.streamReadStringUtf8(dis);

                    int nOwnerAppCount  = dis.readInt();
                    for(int j = 0; j < nOwnerAppCount; j++){
                        appdata.ownerapps.add(dis.readInt());
                    }

                    appdata.bRegExp      = dis.readBoolean();
                    appdata.bCritical    = dis.readBoolean();

                    m_support.appdatas.put(appdata.strPath, appdata);

                    if( appdata.bRegExp )
                        pushToGarbagePathList(appdata.strPath.substring("REGEXP:".length()));
                    else
                        pushToGarbagePathList(appdata.strPath);
                }

                // 白名单信息
                {

                    // The white list is read after every section that adds pruning paths, so
                    // removing its paths here affects all of them.
                    nCount = dis.readInt();
                    for (int i = 0; i < nCount; i++) {
                        Support.WhiteInfo wi = new Support.WhiteInfo();

                        wi.strPath = Cmn.streamReadStringUtf8(dis);
                        wi.bRegExp = dis.readBoolean();

                        m_support.whites.put(wi.strPath, wi);

                        // 白名单路径不能同时作为垃圾路径
                        m_support.garbagepaths.remove(wi.strPath);
                    }

                }

                // 图片扩展名
                {

                    nCount  = dis.readInt();
                    for(int i = 0; i < nCount; i++){
                        String s = Cmn.streamReadStringUtf8(dis);
                        m_support.pictureexts.add(s);
                    }
                }

                // 视频扩展名
                {

                    nCount  = dis.readInt();
                    for(int i = 0; i < nCount; i++){
                        String s = Cmn.streamReadStringUtf8(dis);
                        m_support.videoexts.add(s);
                    }
                }

                // 音乐扩展名
                {

                    nCount  = dis.readInt();
                    for(int i = 0; i < nCount; i++){
                        String s = Cmn.streamReadStringUtf8(dis);
                        m_support.musicexts.add(s);
                    }
                }

                // 压缩包扩展名
                {

                    nCount  = dis.readInt();
                    for(int i = 0; i < nCount; i++){
                        String s = Cmn.streamReadStringUtf8(dis);
                        m_support.compressedexts.add(s);
                    }
                }

                // 文档扩展名
                {

                    nCount  = dis.readInt();
                    for(int i = 0; i < nCount; i++){
                        String s = Cmn.streamReadStringUtf8(dis);
                        m_support.documentexts.add(s);
                    }
                }

                // 图片关键字
                {

                    nCount  = dis.readInt();
                    for(int i = 0; i < nCount; i++){
                        String s = Cmn.streamReadStringUtf8(dis);
                        m_support.picturekeywords.add(s);
                    }
                }

                // 截图关键字
                {

                    nCount  = dis.readInt();
                    for(int i = 0; i < nCount; i++){
                        String s = Cmn.streamReadStringUtf8(dis);
                        m_support.screenshotkeywords.add(s);
                    }
                }

                // 关键应用信息
                nCount  = dis.readInt();
                // Critical apps are keyed by lower-cased package name, as isCriticalApp expects.
                for(int i = 0; i < nCount; i++){
                    Support.CriticalAppInfo app   = new Support.CriticalAppInfo();

                    app.strPackageName  = Cmn.streamReadStringUtf8(dis).toLowerCase();
                    app.strAppName      = Cmn.streamReadStringUtf8(dis);
                    app.strMachineName  = Cmn.streamReadStringUtf8(dis);

                    m_support.criticalapps.put(app.strPackageName, app);
                }

                // The three ratios come last, matching the writer's final three floats, and
                // replace the defaults used by getExpectCleanSize.
                m_support.fPhotoExpectCompressRatio         = dis.readFloat();
                m_support.fScreenshotExpectCompressRatio    = dis.readFloat();
                m_support.fVideoRecordExpectCompressRatio   = dis.readFloat();
            }
        }
        catch (FileNotFoundException e) {
            return false;
        }
        catch (Exception e) {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            return false;
        }
        finally{
            if (dis != null){
                try {
                    dis.close();
                } catch (Exception e) {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e) + e.getMessage());
                }
            }

            if (bis != null){
                try {
                    bis.close();
                } catch (Exception e) {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e) + e.getMessage());
                }
            }

            if (is != null){
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e) + e.getMessage());
                }
            }

            // Runs on every path, including the early returns inside the try, so the decrypted
            // copy never stays on disk after the call.
            bDeleteTempFileResult = new File(Cmn.SUPPORTBINARY_NAME + ".temp").delete();
            if( !bDeleteTempFileResult ){
                Log.e("CleanMaster.Exception", "Can't delete uncrypted temp binary support file");
            }
        }

        return true;
    }

    /**
     * Marks a task paused; each worker blocks at its next state check until resume. Any left-over
     * permits are drained before the state becomes PAUSED, both under lrState, so a permit from an
     * earlier resume cannot let a worker pass straight through.
     */
    public void pause(int nTaskID){
        if( nTaskID < 0 )
            throw new InvalidParameterException("CleanMaster.Engine.pause nTaskID is below zero");

        Task t = getTask(nTaskID);
        if( t == null )
            throw new InvalidParameterException("CleanMaster.Engine.pause the task is not exist");

        try{
            t.lrState.lock();
            AppMain.getInstance().getStat().counter("Engine.Pause." + t.param.method.toString());
            t.semState.drainPermits();
            t.state.set(TASK_STATE_PAUSED);
        }finally {
            t.lrState.unlock();
        }

        callbackPause(t);
    }


    //param   resetSupport    强制重新加载支持包
    //       resetDevice     强制重新加载设备信息
    //       resetFS         强制更新文件系统
    //       bWait           是否阻塞等待准备完成
    public void prepare(final boolean resetSupport,final boolean resetDevice,final boolean resetFS,boolean bWait)
    {
        // The work runs on a "PrepareThread". Inside it, the file cache is built on its own "FS"
        // thread while support, device and resource data load in sequence, and the "FS" thread is
        // joined at the end.
        ThreadEx t = new ThreadEx("PrepareThread")
        {
            @Override
            public void run()
            {
                //region 准备文件系统
                try
                {
                    ThreadEx tRefreshFS = new ThreadEx("FS")
                    {
                        // Records each entry down to depth 3, where depth 0 is the SD root. A
                        // folder at depth 3 is recorded but not listed, so "R/a/b/c" appears but
                        // nothing under it. Runs under the FS write lock held by run.
                        public void collect(File file,int depth)
                        {
                            // 文件记录
                            FS.FileRecord record = new FS.FileRecord();
                            record.strUrl = file.getAbsolutePath();
                            record.lSize = file.length();
                            record.bDir = file.isDirectory();
                            m_fs.nodes.add(record);

                            // 最多往下找3层
                            if( depth==3 )
                            {
                                return;
                            }

                            // 遍历子文件夹
                            if( record.bDir )
                            {
                                File[] subFiles = file.listFiles();
                                if( subFiles==null )
                                {
                                    Log.e("CleanMaster.Exception","Can't scan files when prepare, Path=" + file.getAbsolutePath());
                                    return;
                                }
                                for( File subFile : subFiles )
                                {
                                    collect(subFile,depth + 1);
                                }
                            }
                        }

                        @Override
                        public void run()
                        {
                            long timeStart = System.currentTimeMillis();
                            try
                            {
                                m_rwFS.writeLock().lock();
                                // Forced refresh clears the cache so the zero time below triggers
                                // a new walk.
                                if( resetFS )
                                {
                                    m_fs.reset();
                                }

                                // The time is set before the walk, marking the cache as filled
                                // even though the walk has not yet run.
                                if( m_fs.lLastUpdateTime == 0 )
                                {
                                    // 数据统计
                                    AppMain.getInstance().getStat().counter("Engine.Prepare.FS");

                                    // 更新文件系统缓存
                                    m_fs.lLastUpdateTime = System.currentTimeMillis();
                                    collect(new File(Cmn.SDCARD_PATH),0);
                                }

                            } finally
                            {
                                m_rwFS.writeLock().unlock();
                            }

                            // 统计时间开销
                            long timeFinish = System.currentTimeMillis();
                            // Timing is recorded whether or not a walk took place, so a call that
                            // reused the cache adds its short duration too.
                            m_stat.lPrepareFSTime.addAndGet(timeFinish - timeStart);
                            m_stat.lPrepareFSCount.incrementAndGet();
                            AppMain.getInstance().getStat().ranger("Engine.Prepare.FS.Time",timeFinish - timeStart);
                            Log.d("CleanMaster.Workflow","PreparedFS:" + String.valueOf(timeFinish - timeStart) + "(ms)");

                        }
                    };
                    tRefreshFS.start();
                    //endregion

                    //region 准备支持信息
                    long timeStart = System.currentTimeMillis();
                    try
                    {
                        m_rwSupport.writeLock().lock();
                        if( resetSupport )
                        {
                            m_support.reset();
                        }

                        // Support data loads only once unless resetSupport cleared it; the time is
                        // stamped before loading, so a failed load is not retried until the next
                        // reset.
                        if( m_support.lLastUpdateTime == 0 )
                        {
                            // 数据统计
                            AppMain.getInstance().getStat().counter("Engine.Prepare.Support");

                            // 加载动态支持包
                            m_support.lLastUpdateTime = System.currentTimeMillis();
                            // The bundled database is used only when the binary cache fails. It is
                            // copied from assets, decrypted to a ".temp" file and renamed over the
                            // copy; each failure there is only logged.
                            if( !loadSupportFromBinary() )
                            {
                                try
                                {
                                    Cmn.copyAssetFileToFS(m_ctx,"support.db",Cmn.SUPPORTDB_NAME);
                                    Crypt.CryptFile(Cmn.SUPPORTDB_NAME,Cmn.SUPPORTDB_NAME + ".temp","Hello World!".getBytes("UTF-8"));
                                    File fileNew = new File(Cmn.SUPPORTDB_NAME);
                                    File fileTemp = new File(Cmn.SUPPORTDB_NAME + ".temp");
                                    if( fileNew.exists() && !fileNew.delete() )
                                    {
                                        Log.e("CleanMaster.Exception","Can't delete old support.db");
                                    }
                                    if( !fileTemp.renameTo(fileNew) )
                                    {
                                        Log.e("CleanMaster.Exception","Can't rename support.db.temp to support.db");
                                    }
                                } catch( Exception e )
                                {
                                    Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
                                }

                                boolean bSupportLoaded = false;
                                try
                                {
                                    SQLiteDatabase sdb = SQLiteDatabase.openDatabase(Cmn.SUPPORTDB_NAME,null,SQLiteDatabase.OPEN_READWRITE);
                                    if( sdb==null || !sdb.isOpen() )
                                    {
                                        throw new IOException("CleanMaster.Engine.prepare can't open database");
                                    }
                                    try
                                    {
                                        sdb.execSQL("PRAGMA synchronous = OFF;");
                                        sdb.execSQL("PRAGMA page_size = 1024;");
                                        sdb.execSQL("PRAGMA cache_size = 10000;");

                                        sdb.beginTransaction();
                                        try
                                        {
                                            Cursor cursor;
                                            // 广告
                                            cursor = sdb.rawQuery("SELECT path, desc, app_info_id_list, exist_regular, critical FROM AD;",null);
                                            while( cursor.moveToNext() )
                                            {
                                                Support.ADNode node = new Support.ADNode();
                                                node.strDesc = cursor.getString(1).toLowerCase();
                                                Cmn.fillIntegerList(cursor.getString(2).toLowerCase(),node.ownerapps);
                                                node.bRegExp = cursor.getInt(3)==0?false:true;
                                                if( node.bRegExp )
                                                {
                                                    String path = cursor.getString(0).toLowerCase();
                                                    node.strPath = "REGEXP:" + path;
                                                    pushToGarbagePathList(path);
                                                } else
                                                {
                                                    node.strPath = cursor.getString(0).toLowerCase();
                                                    pushToGarbagePathList(node.strPath);
                                                }
                                                node.bCritical = cursor.getInt(4)==0?false:true;
                                                m_support.ads.put(node.strPath,node);
                                            }
                                            cursor.close();

                                            // APK存放路径
                                            cursor = sdb.rawQuery("SELECT content FROM APK_PATH;",null);
                                            while( cursor.moveToNext() )
                                            {
                                                String apkpath = cursor.getString(0).toLowerCase();
                                                m_support.apkpaths.add(apkpath);
                                                pushToGarbagePathList(apkpath);
                                            }
                                            cursor.close();

                                            // 第三方应用信息
                                            cursor = sdb.rawQuery("SELECT id, pak_name, app_name FROM APP_INFO;",null);
                                            while( cursor.moveToNext() )
                                            {
                                                Support.AppInfo info = new Support.AppInfo();
                                                info.id = cursor.getInt(0);
                                                info.strPackageName = cursor.getString(1).toLowerCase();
                                                info.strAppName = cursor.getString(2).toLowerCase();
                                                m_support.appinfos.put(info.id,info);
                                            }
                                            cursor.close();

                                            // 第三方应用产生的文件列表
                                            cursor = sdb.rawQuery("SELECT content, app_info_id_list FROM APP_PATH;",null);
                                            while( cursor.moveToNext() )
                                            {
                                                Support.AppPath ptr = new Support.AppPath();
                                                ptr.strPath = cursor.getString(0).toLowerCase();
                                                Cmn.fillIntegerList(cursor.getString(1).toLowerCase(),ptr.ownerapps);
                                                m_support.apppaths.put(ptr.strPath,ptr);
                                                pushToGarbagePathList(ptr.strPath);
                                            }
                                            cursor.close();

                                            // Cache类型文件记录
                                            cursor = sdb.rawQuery("SELECT path, desc, app_info_id_list, exist_regular, critical FROM CACHE;",null);
                                            while( cursor.moveToNext() )
                                            {
                                                Support.Cache cache = new Support.Cache();
                                                cache.strDesc = cursor.getString(1).toLowerCase();
                                                Cmn.fillIntegerList(cursor.getString(2).toLowerCase(),cache.ownerapps);
                                                cache.bRegExp = cursor.getInt(3)==0?false:true;
                                                if( cache.bRegExp )
                                                {
                                                    String path = cursor.getString(0).toLowerCase();
                                                    cache.strPath = "REGEXP:" + path;
                                                    pushToGarbagePathList(path);
                                                } else
                                                {
                                                    cache.strPath = cursor.getString(0).toLowerCase();
                                                    pushToGarbagePathList(cache.strPath);
                                                }
                                                cache.bCritical = cursor.getInt(4)==0?false:true;
                                                m_support.caches.put(cache.strPath,cache);
                                            }
                                            cursor.close();

                                            // App数据记录
                                            cursor = sdb.rawQuery("SELECT path, desc, app_info_id_list, exist_regular, critical FROM DATA;",null);
                                            while( cursor.moveToNext() )
                                            {
                                                Support.AppData data = new Support.AppData();
                                                data.strDesc = cursor.getString(1).toLowerCase();
                                                Cmn.fillIntegerList(cursor.getString(2).toLowerCase(),data.ownerapps);
                                                data.bRegExp = cursor.getInt(3)==0?false:true;
                                                if( data.bRegExp )
                                                {
                                                    String path = cursor.getString(0).toLowerCase();
                                                    data.strPath = "REGEXP:" + path;
                                                    pushToGarbagePathList(path);
                                                } else
                                                {
                                                    data.strPath = cursor.getString(0).toLowerCase();
                                                    pushToGarbagePathList(data.strPath);
                                                }
                                                data.bCritical = cursor.getInt(4)==0?false:true;
                                                m_support.appdatas.put(data.strPath,data);
                                            }
                                            cursor.close();

                                            // 白名单
                                            cursor = sdb.rawQuery("SELECT path, exist_regular FROM WHITE_LIST;",null);
                                            while( cursor.moveToNext() )
                                            {
                                                Support.WhiteInfo info = new Support.WhiteInfo();
                                                info.bRegExp = cursor.getInt(1)==0?false:true;
                                                if( info.bRegExp )
                                                {
                                                    String path = cursor.getString(0).toLowerCase();
                                                    info.strPath = "REGEXP:" + path;
                                                } else
                                                {
                                                    info.strPath = cursor.getString(0).toLowerCase();
                                                }
                                                m_support.whites.put(info.strPath,info);
                                                m_support.garbagepaths.remove(info.strPath);
                                            }
                                            cursor.close();

                                            // 文件后缀
                                            cursor = sdb.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'picture';",null);
                                            while( cursor.moveToNext() )
                                            {
                                                m_support.pictureexts.add(cursor.getString(0).toLowerCase());
                                            }
                                            cursor.close();
                                            cursor = sdb.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'video';",null);
                                            while( cursor.moveToNext() )
                                            {
                                                m_support.videoexts.add(cursor.getString(0).toLowerCase());
                                            }
                                            cursor.close();
                                            cursor = sdb.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'music';",null);
                                            while( cursor.moveToNext() )
                                            {
                                                m_support.musicexts.add(cursor.getString(0).toLowerCase());
                                            }
                                            cursor.close();
                                            cursor = sdb.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'compressed';",null);
                                            while( cursor.moveToNext() )
                                            {
                                                m_support.compressedexts.add(cursor.getString(0).toLowerCase());
                                            }
                                            cursor.close();
                                            cursor = sdb.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'document';",null);
                                            while( cursor.moveToNext() )
                                            {
                                                m_support.documentexts.add(cursor.getString(0).toLowerCase());
                                            }
                                            cursor.close();

                                            // 配置项
                                            cursor = sdb.rawQuery("SELECT name, value FROM SETTING;",null);
                                            while( cursor.moveToNext() )
                                            {
                                                String name = cursor.getString(0);
                                                String value = cursor.getString(1);
                                                if( name.compareTo("PhotoExpectCompressRatio")==0 )
                                                {
                                                    m_support.fPhotoExpectCompressRatio = Float.valueOf(value);
                                                } else if( name.compareTo("ScreenshotExpectCompressRatio")==0 )
                                                {
                                                    m_support.fScreenshotExpectCompressRatio = Float.valueOf(value);
                                                } else if( name.compareTo("VideoRecordExpectCompressRatio")==0 )
                                                {
                                                    m_support.fVideoRecordExpectCompressRatio = Float.valueOf(value);
                                                }
                                            }
                                            cursor.close();

                                            // 照片和截屏关键字
                                            cursor = sdb.rawQuery("SELECT keyword FROM PATH_KEYWORD WHERE type = 'Photo';",null);
                                            while( cursor.moveToNext() )
                                            {
                                                String keyword = cursor.getString(0).toLowerCase();
                                                m_support.picturekeywords.add(keyword);
                                            }
                                            cursor.close();
                                            cursor = sdb.rawQuery("SELECT keyword FROM PATH_KEYWORD WHERE type = 'Screenshot';",null);
                                            while( cursor.moveToNext() )
                                            {
                                                String keyword = cursor.getString(0).toLowerCase();
                                                m_support.screenshotkeywords.add(keyword);
                                            }
                                            cursor.close();

                                            // 关键App黑名单
                                            cursor = sdb.rawQuery("SELECT pak_name, app_name, machine_name FROM CRITICAL_ANDROID_APP;",null);
                                            while( cursor.moveToNext() )
                                            {
                                                Support.CriticalAppInfo info = new Support.CriticalAppInfo();
                                                info.strPackageName = cursor.getString(0).toLowerCase();
                                                info.strAppName = cursor.getString(1);
                                                info.strMachineName = cursor.getString(2);
                                                m_support.criticalapps.put(info.strPackageName,info);
                                            }
                                            // Set only after every table was read, so a load that
                                            // stopped on an error never overwrites the binary
                                            // cache.
                                            bSupportLoaded = true;
                                        } catch( Exception oe )
                                        {
                                            Log.e("CleanMaster.Engine","Load database failed!");
                                            Log.e("CleanMaster.Exception",Cmn.getStackTrace(oe));
                                        }
                                        // This is reached even after the catch above has logged a
                                        // failed row. Rows read before the failure stay in
                                        // m_support, and every table after that point stays empty.
                                        // A NULL text column makes toLowerCase throw and so ends
                                        // the load in this way. Such a partial load is not saved
                                        // as the binary cache.
                                        sdb.setTransactionSuccessful();
                                    } finally
                                    {
                                        sdb.endTransaction();
                                    }
                                } catch( Exception e )
                                {
                                    Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
                                }

                                // 保存动态支持包
                                if( bSupportLoaded )
                                    saveSupportToBinary();
                            }

                            // 删除数据库
                            try
                            {
                                // The database copy is deleted once support data has been loaded,
                                // from whichever source, so only the binary cache stays on disk.
                                File DBFile = new File(Cmn.SUPPORTDB_NAME);
                                if( !DBFile.delete() )
                                {
                                    Log.e("CleanMaster.Exception","Can't delete support database");
                                }
                            } catch( Exception e )
                            {
                                Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
                            }

                            // 从媒体库中补充图片目录作为垃圾路径
                            String[] projection = { MediaStore.Images.Media.DATA };
                            // Folders that hold pictures in the media store become pruning paths,
                            // so the walk reaches pictures outside the rule paths.
                            Cursor cursor = MediaStore.Images.Media.query(m_ctx.getContentResolver(),MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection);
                            if( cursor!=null )
                            {
                                // 取出所有包含图片的文件夹
                                TreeSet<String> paths = new TreeSet<String>();
                                while( cursor.moveToNext() )
                                {
                                    String path = cursor.getString(0);
                                    if( path==null || path.isEmpty() )
                                    {
                                        continue;
                                    }
                                    int index = path.lastIndexOf('/');
                                    if( index==-1 )
                                    {
                                        continue;
                                    }
                                    // Each picture path is cut to its folder with the trailing
                                    // "/", lower-cased; folders no longer than the SD root are
                                    // ignored.
                                    path = path.substring(0,index + 1);
                                    if( path.length() <= Cmn.SDCARD_PATH_LEN )
                                    {
                                        continue;
                                    }
                                    paths.add(path.toLowerCase());
                                }
                                cursor.close();

                                // 依据照片、截屏关键字以及与第一个目录的级联关系过滤路径
                                String parent = "";
                                // The first folder in sorted order is kept as is and becomes the
                                // parent; later folders under it are dropped, and the others are
                                // kept only if they contain a photo or screenshot keyword. With
                                // "R/a/", "R/a/b/", "R/dcim/camera/", "R/x/" and the keyword
                                // "camera", "R/a/" and "R/dcim/camera/" remain.
                                for( Iterator<String> iter = paths.iterator(); iter.hasNext(); )
                                {
                                    String path = iter.next();
                                    if( path.isEmpty() )
                                    {
                                        continue;
                                    }
                                    // 如果是第一个元素
                                    if( parent.isEmpty() )
                                    {
                                        parent = path;
                                        continue;
                                    }

                                    // 判断是否是子目录
                                    if( path.startsWith(parent) )
                                    {
                                        iter.remove();
                                        continue;
                                    }

                                    // 判断目录中是否有照片或截屏关键字
                                    boolean bIsPath = false;
                                    for( String keyword : m_support.picturekeywords )
                                    {
                                        if( path.contains(keyword) )
                                        {
                                            bIsPath = true;
                                            break;
                                        }
                                    }
                                    for( String keyword : m_support.screenshotkeywords )
                                    {
                                        if( path.contains(keyword) )
                                        {
                                            bIsPath = true;
                                            break;
                                        }
                                    }
                                    if( bIsPath )
                                    {
                                        // 目录是存放照片或截屏的真实地址
                                        continue;
                                    }

                                    // 认为该条目是一个干扰项，删除之
                                    iter.remove();
                                }

                                // 截去sdcard前缀后将最终剩下的地址加入到garbagepath中
                                for( String garbagepath : paths )
                                {
                                    // Paths are cut to the SD-relative form used by the other
                                    // pruning paths.
                                    if( garbagepath.length()>Cmn.SDCARD_PATH_LEN )
                                    {
                                        String path = garbagepath.substring(Cmn.SDCARD_PATH_LEN);
                                        pushToGarbagePathList(path);
                                    }
                                }
                            }
                        }
                    } finally
                    {
                        m_rwSupport.writeLock().unlock();
                    }
                    // 统计时间开销
                    long timeFinish = System.currentTimeMillis();
                    m_stat.lPrepareSupportTime.addAndGet(timeFinish - timeStart);
                    m_stat.lPrepareSupportCount.incrementAndGet();
                    AppMain.getInstance().getStat().ranger("Engine.Prepare.Support.Time",timeFinish - timeStart);
                    Log.d("CleanMaster.Workflow","PreparedSupport:" + String.valueOf(timeFinish - timeStart) + "(ms)");
                    //endregion

                    //region 准备设备信息
                    timeStart = System.currentTimeMillis();
                    try
                    {
                        m_rwDevice.writeLock().lock();
                        if( resetDevice )
                        {
                            m_device.reset();
                        }

                        // Apps are listed again only after a reset; executeScan requests one each
                        // time, so every scan sees the current apps.
                        if( m_device.lLastUpdateTime == 0 )
                        {
                            // 数据统计
                            AppMain.getInstance().getStat().counter("Engine.Prepare.Device");

                            // 枚举安装APP信息
                            m_device.lLastUpdateTime = System.currentTimeMillis();

                            PackageManager pm = m_ctx.getPackageManager();
                            // GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled
                            // but kept their data, so such apps still count as installed.
                            List<PackageInfo> packagesInfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
                            for( PackageInfo packageInfo : packagesInfo )
                            {
                                Device.InstalledAppInfo appinfo = new Device.InstalledAppInfo();
                                appinfo.strPackageName = packageInfo.packageName.toLowerCase();
                                appinfo.nVersion = packageInfo.versionCode;
                                appinfo.strVersion = packageInfo.versionName;
                                appinfo.icon = packageInfo.applicationInfo.loadIcon(pm);
                                try
                                {
                                    ApplicationInfo applicationInfo = pm.getApplicationInfo(packageInfo.packageName,0);
                                    CharSequence label = pm.getApplicationLabel(applicationInfo);
                                    // Falls back to the application name when the label is null,
                                    // and to a localized "unknown" name when the lookup throws.
                                    appinfo.strShowName = label!=null ? label.toString() : applicationInfo.name;
                                } catch( Exception e )
                                {
                                    appinfo.strShowName = m_ctx.getResources().getString(R.string.Engine_UnknowAppName);
                                    Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
                                }
                                m_device.installedApps.put(appinfo.strPackageName,appinfo);
                            }
                        }
                    } finally
                    {
                        m_rwDevice.writeLock().unlock();
                    }
                    // 统计时间开销
                    timeFinish = System.currentTimeMillis();
                    m_stat.lPrepareDeviceTime.addAndGet(timeFinish - timeStart);
                    m_stat.lPrepareDeviceCount.incrementAndGet();
                    AppMain.getInstance().getStat().ranger("Engine.Prepare.Device.Time",timeFinish - timeStart);
                    Log.d("CleanMaster.Workflow","PreparedDevice:" + String.valueOf(timeFinish - timeStart) + "(ms)");
                    //endregion

                    //region 准备资源
                    timeStart = System.currentTimeMillis();
                    try
                    {
                        m_rwResource.writeLock().lock();
                        // Icons are decoded only while the time is zero.
                        if( m_resource.lLastUpdateTime==0 )
                        {
                            // 数据统计
                            AppMain.getInstance().getStat().counter("Engine.Prepare.Resource");

                            // 加载图片资源
                            Bitmap bmp;
                            m_resource.lLastUpdateTime = System.currentTimeMillis();

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_ad);
                            m_resource.iconAd = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_apk_installed);
                            m_resource.iconApkInstalled = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_apk_notinstalled);
                            m_resource.iconApkNotInstalled = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_picture);
                            m_resource.iconPicture = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_picture_photo);
                            m_resource.iconPicturePhoto = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_picture_screenshot);
                            m_resource.iconPictureScreenshot = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_uninstall_remain);
                            m_resource.iconUninstallRemain = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_video);
                            m_resource.iconVideo = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_music);
                            m_resource.iconMusic = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_gif);
                            m_resource.iconGif = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_compressed);
                            m_resource.iconCompressed = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_document);
                            m_resource.iconDocument = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_big_file);
                            m_resource.iconBigFile = new BitmapDrawable(m_ctx.getResources(),bmp);

                            bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.mipmap.ic_default);
                            m_resource.iconDefault = new BitmapDrawable(m_ctx.getResources(),bmp);
                        }
                    } finally
                    {
                        m_rwResource.writeLock().unlock();
                    }

                    timeFinish = System.currentTimeMillis();
                    m_stat.lPrepareResourceTime.addAndGet(timeFinish - timeStart);
                    m_stat.lPrepareResourceCount.incrementAndGet();
                    AppMain.getInstance().getStat().ranger("Engine.Prepare.Resource.Time",timeFinish - timeStart);
                    Log.d("CleanMaster.Workflow","PreparedDevice:" + String.valueOf(timeFinish - timeStart) + "(ms)");

                    //endregion 准备资源

                    try
                    {
                        // Joined last, so a waiting prepare caller sees the file cache complete
                        // too.
                        tRefreshFS.join();
                    } catch( InterruptedException e )
                    {
                        Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
                    }
                } catch( Exception e )
                {
                    Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
                }
            }
        };
        t.start();
        // 是否阻塞等待由调用者决定
        if( bWait )
        {
            try
            {
                // With bWait false the caller returns at once and the loaded data appears later,
                // each part under its own lock.
                t.join();
            } catch( Exception e )
            {
                Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
            }
        }
    }

    /*  device单元
     *  不属于任务范围，一直存在于类的实例中，表示手机的状态
     */
    private static class Device
    {
        /**
         * One installed package as seen by prepare: the lower-cased name, version, icon and
         * display label.
         */
        public static class InstalledAppInfo
        {
            public String       strPackageName;
            public String       strShowName;
            public String       strVersion;
            public int          nVersion;
            public Drawable     icon;
        }

        public TreeMap<String, InstalledAppInfo>    installedApps = new TreeMap<>();            // 安装软件列表
        /**
         * Zero means the app list must be rebuilt on the next prepare; reset also clears the
         * counters below.
         */
        public long                                 lLastUpdateTime;
        public long                                 lDeviceFileCount;
        public long                                 lDeviceFolderCount;
        public long                                 lDeviceSDCardFileCount;
        public long                                 lDeviceSDCardFolderCount;
        public long                                 lPictureSize;
        public long                                 lVideoSize;
        public long                                 lAppSize;
        public long                                 lAppCount;
        public long                                 lDeviceMaxStorageSize;
        public long                                 lDeviceCurrentStorageSize;

        public void reset()
        {
            installedApps.clear();
            lLastUpdateTime = 0;
            lDeviceFileCount = 0;
            lDeviceFolderCount = 0;
            lDeviceSDCardFileCount = 0;
            lDeviceSDCardFolderCount = 0;
            lPictureSize = 0;
            lVideoSize = 0;
            lAppSize = 0;
            lAppCount = 0;
            lDeviceMaxStorageSize = 0;
            lDeviceCurrentStorageSize = 0;
        }
    }

    /**
     * Listeners are keyed by hashCode, and a second listener with an equal hashCode is ignored
     * without any error. Calling this from inside a callback does not block, because callbacks run
     * outside the lock.
     */
    public void registCallBack(CallBack callback)
    {
        // 检查参数
        if(callback == null)
            throw new NullPointerException("CleanMaster.Engine.registCallBack param is null");

        // 将监听器加入队列
        try
        {
            m_rwCallBack.writeLock().lock();
            if(!m_callbacks.containsKey(callback.hashCode()))
                m_callbacks.put(callback.hashCode(), callback);
        }
        finally
        {
            m_rwCallBack.writeLock().unlock();
        }
    }

    public void release()
    {
        /*  函数名称: release()
         *  功能描述: 释放引擎内已分配的资源
         *  参数:
         *      无参数
         *  返回值: 无
         *  异常:
         *      UnsupportedOperationException - 如果引擎没有被初始化
         */
        // 检查是否没有停止的任务
        if(isStartupted())
            shutdown(true);

        // 检查是否初始化
        if(!isInitialized())
            throw new UnsupportedOperationException("CleanMaster.Engine.release has not initialized");

        // 清除支撑单元
        try
        {
            // Only support data, device data, the task map and the thread list are cleared;
            // History, the file cache and icons stay.
            m_rwSupport.writeLock().lock();
            m_support.reset();
        }
        finally
        {
            m_rwSupport.writeLock().unlock();
        }

        // 清除设备单元
        try
        {
            m_rwDevice.writeLock().lock();
            m_device.reset();
        }
        finally
        {
            m_rwDevice.writeLock().unlock();
        }

        // 释放任务
        try
        {
            m_rwTask.writeLock().lock();
            m_tasks.clear();
        }
        finally
        {
            m_rwTask.writeLock().unlock();
        }

        // 释放线程
        try
        {
            m_rwThds.writeLock().lock();
            // Clearing this list does not stop any thread; the shutdown above already waited for
            // them when startup was set.
            m_thds.clear();
        }
        finally
        {
            m_rwThds.writeLock().unlock();
        }

        // 初始化标志设为否
        m_bInitialized = false;
    }

    /*  函数名称: resume(int)
     *  功能描述: 恢复任务
     *      恢复指定的任务
     *  参数:
     *      @Param[in]: nTaskID - 要恢复的任务的编号
     *  返回值: 无
     *  异常:
     *      InvalidParameterException - 参数有误
     *  副作用及备注:
     *      无
     */
    public void resume(int nTaskID)
    {
        // 检查有没有到负值
        if(nTaskID < 0)
            throw new InvalidParameterException("CleanMaster.Engine.resume nTaskID is below zero");

        // 检查有没有这个任务
        Task task = getTask(nTaskID);
        if(task == null)
            throw new InvalidParameterException("CleanMaster.Engine.resume the task is not exist");

        // 设置已经被激活
        try
        {
            task.lrState.lock();
            AppMain.getInstance().getStat().counter("Engine.Resume." + task.param.method.toString());
            // Any state becomes EXECUTING, including CANCELED; cancel relies on this to wake a
            // paused task before cancelling it.
            task.state.set(TASK_STATE_EXECUTING);
        }
        finally
        {
            task.lrState.unlock();
        }

        // 唤醒被激活
        task.semState.release();

        // 发送激活信号
        callbackResume(task);
    }

    /**
     * Writes each type's totals to Setting; types absent from History keep whatever values Setting
     * already holds.
     */
    public void saveHistory()
    {
        // 保存历史
        try
        {
            m_rwHistory.readLock().lock();
            for(Map.Entry<Cmn.GARBAGE_TYPE, CleanResult.Node> nodePair : m_history.nodes.entrySet())
            {
                CleanResult.Node node = nodePair.getValue();
                Setting.getInstance().setLong("Engine.History.Clean.Count." + node.type.toString(), node.lCount);
                Setting.getInstance().setLong("Engine.History.Clean.Size." + node.type.toString(), node.lSize);
            }
        }
        finally
        {
            m_rwHistory.readLock().unlock();
        }
    }

    /**
     * Writes all of Support to a ".temp" file in the same section order that loadSupportFromBinary
     * reads. The temporary file is then encrypted, renamed to the binary name, and size-checked.
     * Returns false when writing throws or when the final file is below the size threshold.
     */
    public boolean saveSupportToBinary()
    {
        BufferedOutputStream            bos = null;
        DataOutputStream                dos = null;
        FileOutputStream                fos = null;

        try
        {
            /* 1. 存储原始数据
             *  1.1 删除所有之前的缓存。
             *  1.2 打开文件。
             *  1.3 写入数据。
             */
            // 1.1
            if(!(new File(Cmn.SUPPORTBINARY_NAME)).delete())
                Log.e("CleanMaster.Exception", "Can't delete old binary support file");

            if(!(new File(Cmn.SUPPORTBINARY_NAME + ".temp")).delete())
                Log.e("CleanMaster.Exception", "Can't delete old temp binary support file");

            // 1.2
            fos = new FileOutputStream(Cmn.SUPPORTBINARY_NAME + ".temp");

            // A 1 MiB buffer matches the reader's buffer size.
            bos = new BufferedOutputStream(fos, 1024*1024);
            dos = new DataOutputStream(bos);

            // 1.3
            dos.writeInt(115);              // 魔数
            // The header (115, then version 7) must match the checks in loadSupportFromBinary.
            dos.writeInt(7);

            // 先写各个map文件
            // 写ads文件
            dos.writeInt(m_support.ads.size());
            // Record layout per ad: path, description, owner count, owner ids, regexp flag,
            // critical flag. The reader expects exactly this order.
            for(Map.Entry<String, Support.ADNode> node : m_support.ads.entrySet())
            {
                Support.ADNode adnode = node.getValue();
                Cmn.streamWriteStringUtf8(dos, adnode.strPath);
                Cmn.streamWriteStringUtf8(dos, adnode.strDesc);
                dos.writeInt(adnode.ownerapps.size());
                for(int i=0; i<adnode.ownerapps.size(); i++)
                    dos.writeInt(adnode.ownerapps.get(i));
                dos.writeBoolean(adnode.bRegExp);
                dos.writeBoolean(adnode.bCritical);
            }

            // 写apkpaths文件
            dos.writeInt(m_support.apkpaths.size());
            for(String path : m_support.apkpaths)
                Cmn.streamWriteStringUtf8(dos, path);

            // 写appinfos文件
            dos.writeInt(m_support.appinfos.size());
            for(Map.Entry<Integer, Support.AppInfo> node : m_support.appinfos.entrySet())
            {
                Support.AppInfo info = node.getValue();
                dos.writeInt(info.id);
                Cmn.streamWriteStringUtf8(dos, info.strPackageName);
                Cmn.streamWriteStringUtf8(dos, info.strAppName);
            }

            // 写apppaths文件
            dos.writeInt(m_support.apppaths.size());
            for(Map.Entry<String, Support.AppPath> node : m_support.apppaths.entrySet())
            {
                Support.AppPath path = node.getValue();
                Cmn.streamWriteStringUtf8(dos, path.strPath);
                dos.writeInt(path.ownerapps.size());
                for(int i=0; i<path.ownerapps.size(); i++)
                    dos.writeInt(path.ownerapps.get(i));
            }

            // 写cache文件
            dos.writeInt(m_support.caches.size());
            for(Map.Entry<String, Support.Cache> node : m_support.caches.entrySet())
            {
                Support.Cache cache = node.getValue();
                Cmn.streamWriteStringUtf8(dos, cache.strPath);
                Cmn.streamWriteStringUtf8(dos, cache.strDesc);
                dos.writeInt(cache.ownerapps.size());
                for(int i=0; i<cache.ownerapps.size(); i++)
                    dos.writeInt(cache.ownerapps.get(i));
                dos.writeBoolean(cache.bRegExp);
                dos.writeBoolean(cache.bCritical);
            }

            // 写appdata文件
            dos.writeInt(m_support.appdatas.size());
            for(Map.Entry<String, Support.AppData> node : m_support.appdatas.entrySet())
            {
                Support.AppData data = node.getValue();
                Cmn.streamWriteStringUtf8(dos, data.strPath);
                Cmn.streamWriteStringUtf8(dos, data.strDesc);
                dos.writeInt(data.ownerapps.size());
                for(int i=0; i<data.ownerapps.size(); i++)
                    dos.writeInt(data.ownerapps.get(i));
                dos.writeBoolean(data.bRegExp);
                dos.writeBoolean(data.bCritical);
            }

            // 写whites文件
            dos.writeInt(m_support.whites.size());
            for(Map.Entry<String, Support.WhiteInfo> node : m_support.whites.entrySet())
            {
                Support.WhiteInfo info = node.getValue();
                Cmn.streamWriteStringUtf8(dos, info.strPath);
                dos.writeBoolean(info.bRegExp);
            }

            // 写pictureexts文件
            dos.writeInt(m_support.pictureexts.size());
            for(String it : m_support.pictureexts)
                Cmn.streamWriteStringUtf8(dos, it);

            // 写videoexts文件
            dos.writeInt(m_support.videoexts.size());
            for(String it : m_support.videoexts)
                Cmn.streamWriteStringUtf8(dos, it);

            // 写musicexts文件
            dos.writeInt(m_support.musicexts.size());
            for(String it : m_support.musicexts)
                Cmn.streamWriteStringUtf8(dos, it);

            // 写compressedexts文件
            dos.writeInt(m_support.compressedexts.size());
            for(String it : m_support.compressedexts)
                Cmn.streamWriteStringUtf8(dos, it);

            // 写documentexts文件
            dos.writeInt(m_support.documentexts.size());
            for(String it : m_support.documentexts)
                Cmn.streamWriteStringUtf8(dos, it);

            // 写picturekeywords文件
            dos.writeInt(m_support.picturekeywords.size());
            for(String it : m_support.picturekeywords)
                Cmn.streamWriteStringUtf8(dos, it);

            // 写screenshotkeywords文件
            dos.writeInt(m_support.screenshotkeywords.size());
            for(String it : m_support.screenshotkeywords)
                Cmn.streamWriteStringUtf8(dos, it);

            // 写criticalapps文件
            dos.writeInt(m_support.criticalapps.size());
            for(Map.Entry<String, Support.CriticalAppInfo> node : m_support.criticalapps.entrySet())
            {
                Support.CriticalAppInfo info = node.getValue();
                Cmn.streamWriteStringUtf8(dos, info.strPackageName);
                Cmn.streamWriteStringUtf8(dos, info.strAppName);
                Cmn.streamWriteStringUtf8(dos, info.strMachineName);
            }

            // The three ratios close the file; the reader reads them last.
            dos.writeFloat(m_support.fPhotoExpectCompressRatio);
            dos.writeFloat(m_support.fScreenshotExpectCompressRatio);
            dos.writeFloat(m_support.fVideoRecordExpectCompressRatio);
        }
        catch (Exception e)
        {
            // The temporary file is removed here, so the encryption and rename in finally have
            // nothing to work on and only log.
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            new File(Cmn.SUPPORTBINARY_NAME + ".temp").delete();
            return false;
        }
        finally
        {
            // The data stream is closed first so the buffered bytes reach the file before the
            // other streams close.
            if(dos != null)
                try
                {
                    dos.close();
                }
                catch (Exception ee)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(ee) + ee.getMessage());
                }

            if(bos != null)
                try
                {
                    bos.close();
                }
                catch (Exception ee)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(ee) + ee.getMessage());
                }

            if(fos != null)
                try
                {
                    fos.close();
                }
                catch (Exception ee)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(ee) + ee.getMessage());
                }

            // This runs inside finally, after every stream is closed, so the encryption sees the
            // complete temp file. After a failed write the temp file is already deleted, so
            // nothing is encrypted or renamed.
            try
            {
                Crypt.CryptFile(Cmn.SUPPORTBINARY_NAME + ".temp", "Hello World!".getBytes("UTF-8"));
            }
            catch (Exception e)
            {
                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            }

            try
            {
                // A failed rename is only logged; the size check below then finds no file and
                // returns false.
                boolean bRet = (new File(Cmn.SUPPORTBINARY_NAME + ".temp")).renameTo(new File(Cmn.SUPPORTBINARY_NAME));
                if(!bRet)
                {
                    Log.e("CleanMaster.Exception", "Can't rename binary support from temp to nottemp");
                }
            }
            catch (Exception e)
            {
                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e) + e.getMessage());
            }
        }

        // 检查写出的文件是否完整
        File bin_file = new File(Cmn.SUPPORTBINARY_NAME);
        // The same threshold as in the reader; a short file is deleted so the next prepare
        // rebuilds it from the database.
        if(bin_file.length() < 556032)
        {
            Log.e("CleanMaster.Exception", "The support binary file is too small, maybe broken!");
            if(!bin_file.delete())
                Log.e("CleanMaster.Exception", "Delete broken binary file failed!");
            return false;
        }

        return true;
    }

    /**
     * Debug mode keeps files: nothing is deleted, app caches are not freed, compressed pictures
     * and videos are measured and discarded. It adds timings to the closing texts and saves each
     * clean result to last_clean.txt.
     */
    public void setDebugMode(boolean bDebugMode)
    {
        m_bDebugMode = bDebugMode;
    }

    /*  函数名称: shutdown()
     *  功能描述: 关闭引擎。关闭任务并等待线程退出
     *  参数:
     *      bCancelTasks - 是否取消所有任务
     *  返回值: 无
     *  异常:
     *      UnsupportedOperationException  - 引擎没有被启动
     *  副作用及备注:
     *      无
     */
    public void shutdown(boolean bCancelTasks)
    {
        // 检查是否启动
        if(!isStartupted())
            throw new UnsupportedOperationException("CleanMaster.Engine.release has not startuped");

        // 发送关闭任务信号
        if(bCancelTasks)
        {
            // Task ids are copied under the read lock and then cancelled outside it, since cancel
            // takes other locks and calls listeners.
            List<Integer> lstTaskIDs = new ArrayList<>();

            // 制作TaskID列表
            try
            {
                m_rwTask.readLock().lock();
                for(int nTaskID : m_tasks.navigableKeySet())
                    lstTaskIDs.add(nTaskID);
            }
            finally
            {
                m_rwTask.readLock().unlock();
            }

            // 停止所有的任务
            try
            {
                for(int i=0; i<lstTaskIDs.size(); i++)
                    cancel(lstTaskIDs.get(i));
            }
            catch (InvalidParameterException e)
            {
                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            }
        }

        // 制作线程列表
        TreeSet<ThreadEx> thds = new TreeSet<>();
        // Threads are copied and joined outside the lock, because each finishing thread needs the
        // write lock to remove itself; joining while holding the read lock would deadlock.
        try
        {
            m_rwThds.readLock().lock();
            thds.addAll(m_thds);
        }
        finally
        {
            m_rwThds.readLock().unlock();
        }


        // 等待所有线程退出
        for(ThreadEx thd : thds)
        {
            try
            {
                thd.join();
            }
            catch (Exception e)
            {
                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            }
        }

        // 启动标记设为否
        m_bStartuped = false;
    }

    /**
     * Only sets the flag; no threads or data are created here.
     */
    public void startup()
    {
        // 检查是否已经启动
        if(isStartupted())
            throw new UnsupportedOperationException("CleanMaster.Engine.release has startuped");

        // 设置已经启动
        m_bStartuped = true;
    }

    /**
     * Removal is by hashCode, so it also removes another listener that happens to share the same
     * hashCode.
     */
    public void unregistCallBack(CallBack callback)
    {
        // 检查参数
        if(callback == null)
            throw new NullPointerException("CleanMaster.Engine.unregistCallBack param is null");

        // 删除监听器
        try
        {
            m_rwCallBack.writeLock().lock();
            if(m_callbacks.containsKey(callback.hashCode()))
            {
                try
                {
                    m_callbacks.remove(callback.hashCode());
                }
                catch (Exception e)
                {
                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                }
            }
        }
        finally
        {
            m_rwCallBack.writeLock().unlock();
        }

    }

    /**
     * Icons decoded once by prepare. lLastUpdateTime set to zero means they have not been loaded.
     */
    private static class Resource
    {
        public long         lLastUpdateTime;    //  最后更新时间

        public Drawable     iconAd;
        public Drawable     iconApkInstalled;
        public Drawable     iconApkNotInstalled;
        public Drawable     iconPicture;
        public Drawable     iconPicturePhoto;
        public Drawable     iconPictureScreenshot;
        public Drawable     iconUninstallRemain;
        public Drawable     iconVideo;
        public Drawable     iconMusic;
        public Drawable     iconGif;
        public Drawable     iconCompressed;
        public Drawable     iconDocument;
        public Drawable     iconBigFile;
        public Drawable     iconDefault;

        public Resource()
        {
            reset();
        }

        public void reset()
        {
            lLastUpdateTime         = 0;
            iconAd                  = null;
            iconApkInstalled        = null;
            iconApkNotInstalled     = null;
            iconPicture             = null;
            iconPicturePhoto        = null;
            iconPictureScreenshot   = null;
            iconUninstallRemain     = null;
            iconVideo               = null;
            iconMusic               = null;
            iconGif                 = null;
            iconCompressed          = null;
            iconDocument            = null;
            iconBigFile             = null;
            iconDefault             = null;
        }
    }

    /**
     * Classification data loaded by prepare. Rule maps are keyed by lower-cased SD-relative path,
     * or by "REGEXP:" + pattern, and garbagepaths holds the bare paths used for pruning. reset
     * empties everything, restores the default ratios and depth, and zeroes the time so the next
     * prepare loads again.
     */
    private static class Support
    {
        /**
         * Ad rule. ownerapps holds ids into appinfos, and only the first id is used for the icon.
         */
        public static class ADNode
        {
            public boolean bRegExp;
            public boolean bCritical;
            public String strPath;
            public String strDesc;
            public ArrayList<Integer> ownerapps;

            public ADNode()
            {
                ownerapps = new ArrayList<Integer>();
            }
        }

        /**
         * Package and app name for an id used by ownerapps lists.
         */
        public static class AppInfo
        {
            public int id;
            public String strAppName;
            public String strPackageName;
        }

        /**
         * Folder owned by one or more apps.
         */
        public static class AppPath
        {
            public String strPath;
            public ArrayList<Integer> ownerapps;

            public AppPath() {
                ownerapps = new ArrayList<Integer>();
            }
        }

        /**
         * Cache rule, with the same fields as ADNode.
         */
        public static class Cache
        {
            public boolean bRegExp;
            public boolean bCritical;
            public String strPath;
            public String strDesc;
            public ArrayList<Integer> ownerapps;

            public Cache()
            {
                ownerapps = new ArrayList<Integer>();
            }
        }

        /**
         * Folder owned by one or more apps, reported as a leftover when none of its owners is
         * installed.
         */
        public static class AppData
        {
            public boolean bRegExp;
            public boolean bCritical;
            public String strPath;
            public String strDesc;
            public ArrayList<Integer> ownerapps;

            public AppData()
            {
                ownerapps = new ArrayList<Integer>();
            }
        }

        public static class WhiteInfo
        {
            public boolean bRegExp;         // 是否为正则表达式
            public String strPath;          // 所在的路径
        }

        /**
         * Package named in the critical-app list; isCriticalApp looks up strPackageName in lower
         * case.
         */
        public static class CriticalAppInfo{
            public String strAppName;
            public String strMachineName;
            public String strPackageName;
        }


        
        /**
         * Zero means not loaded.
         */
        public long                     lLastUpdateTime = 0;

        public TreeMap<String, ADNode>  ads = new TreeMap<String, ADNode>();                // 广告
        /**
         * Stored and saved, but not read by the classification code in this class.
         */
        public TreeSet<String>          apkpaths = new TreeSet<String>();
        public TreeMap<Integer, AppInfo>                appinfos = new TreeMap<Integer, AppInfo>();
        public TreeMap<String, AppPath>                 apppaths = new TreeMap<String, AppPath>();
        public TreeMap<String, Cache>                   caches = new TreeMap<String, Cache>();
        public TreeMap<String, AppData>                 appdatas = new TreeMap<String, AppData>();
        public TreeMap<String, WhiteInfo>               whites = new TreeMap<String, WhiteInfo>();
        public TreeSet<String> pictureexts = new TreeSet<String>(), videoexts = new TreeSet<String>(), musicexts = new TreeSet<String>(), compressedexts = new TreeSet<String>(), documentexts = new TreeSet<String>();
        public TreeSet<String> picturekeywords = new TreeSet<String>(), screenshotkeywords = new TreeSet<String>();
        public TreeMap<String, CriticalAppInfo>         criticalapps = new TreeMap<String, CriticalAppInfo>();
        /**
         * Sorted bare paths used by scanFiles for neighbour lookups; they may end in "/|" plus
         * extra text, which the lookups cut off.
         */
        public TreeSet<String> garbagepaths = new TreeSet<String>();

        /**
         * Expected original-to-compressed size ratios: 6 means a 6 MB file is expected to shrink
         * to 1 MB, saving 5 MB. Loaded data can override them.
         */
        public float fPhotoExpectCompressRatio = 6;
        public float fScreenshotExpectCompressRatio = 6;
        public float fVideoRecordExpectCompressRatio = 8;
        
        /**
         * Starts at 4 and grows with the deepest pruning path; scanFiles does not list directories
         * deeper than this.
         */
        public int nMaxValidDirectoryDepth = 4;

        public void reset()
        {
            lLastUpdateTime         = 0;

            ads.clear();
            apkpaths.clear();
            appinfos.clear();
            apppaths.clear();
            caches.clear();
            appdatas.clear();
            whites.clear();
            pictureexts.clear();
            videoexts.clear();
            musicexts.clear();
            compressedexts.clear();
            documentexts.clear();
            picturekeywords.clear();
            screenshotkeywords.clear();
            criticalapps.clear();
            garbagepaths.clear();

            fPhotoExpectCompressRatio           = 6;
            fScreenshotExpectCompressRatio      = 6;
            fVideoRecordExpectCompressRatio     = 8;

            nMaxValidDirectoryDepth             = 4;
        }
    }

    /**
     * Time and run counts for each prepare stage, added up across prepare calls, with atomics
     * because prepare threads can overlap.
     */
    static public class GlobalStat{
        public AtomicLong lPrepareSupportTime;
        public AtomicLong lPrepareSupportCount;
        public AtomicLong lPrepareDeviceTime;
        public AtomicLong lPrepareDeviceCount;
        public AtomicLong lPrepareResourceTime;
        public AtomicLong lPrepareResourceCount;
        public AtomicLong lPrepareFSTime;
        public AtomicLong lPrepareFSCount;

        public GlobalStat(){
            lPrepareSupportTime = new AtomicLong();
            lPrepareSupportCount = new AtomicLong();
            lPrepareDeviceTime = new AtomicLong();
            lPrepareDeviceCount = new AtomicLong();
            lPrepareResourceTime = new AtomicLong();
            lPrepareResourceCount = new AtomicLong();
            lPrepareFSTime = new AtomicLong();
            lPrepareFSCount = new AtomicLong();

            reset();
        }

        public void reset(){
            lPrepareSupportTime.set(0);
            lPrepareSupportCount.set(0);
            lPrepareDeviceTime.set(0);
            lPrepareDeviceCount.set(0);
            lPrepareResourceTime.set(0);
            lPrepareResourceCount.set(0);
            lPrepareFSTime.set(0);
            lPrepareFSCount.set(0);
        }

        public String toString(){
            return "PrepareSupportTime=" + String.valueOf(lPrepareSupportTime.get()) + "\nPrepareSupportCount=" + String.valueOf(lPrepareSupportCount.get()) + "\nPrepareDeviceTime=" + String.valueOf(lPrepareDeviceTime.get()) + "\nPrepareDeviceCount=" + String.valueOf(lPrepareDeviceCount.get()) + "\nPrepareResourceTime=" + String.valueOf(lPrepareResourceTime.get()) + "\nPrepareResourceCount=" + String.valueOf(lPrepareResourceCount.get()) + "\nPrepareFSTime=" + String.valueOf(lPrepareFSTime.get()) + "\nPrepareFSCount=" + String.valueOf(lPrepareFSCount.get()) + "\n";
        }
    }

    /**
     * Per-task listener counters and timings. lStartTime is stamped by callbackBegin, and each
     * callback helper adds its call count and duration.
     */
    static public class TaskStat{
        public long lStartTime;
        public long lExecutedTime;
        public long lWaitTime;

        public long lSuspendedTime;
        public long lOnBeginCount,              lOnEndCount,                lOnPauseCount,
                    lOnResumeCount,             lOnProgressCount,           lOnTextNotifyCount,
                    lOnDispatchAbleCount,       lOnResultChangeCount,       lOnFinishCount;
        public long lOnBeginTime,               lOnEndTime,                 lOnPauseTime,
                    lOnResumeTime,              lOnProgressTime,            lOnTextNotifyTime,
                    lOnDispatchAbleTime,        lOnResultChangeTime,        lOnFinishTime;

        public TaskStat(){
            reset();
        }

        public void reset(){
            lStartTime              = 0;
            lExecutedTime           = 0;
            lWaitTime               = 0;

            lSuspendedTime          = 0;

            lOnBeginCount           = 0;
            lOnEndCount             = 0;
            lOnPauseCount           = 0;
            lOnResumeCount          = 0;
            lOnProgressCount        = 0;
            lOnTextNotifyCount      = 0;
            lOnDispatchAbleCount    = 0;
            lOnResultChangeCount    = 0;
            lOnFinishCount          = 0;

            lOnBeginTime            = 0;
            lOnEndTime              = 0;
            lOnPauseTime            = 0;
            lOnResumeTime           = 0;
            lOnProgressTime         = 0;
            lOnTextNotifyTime       = 0;
            lOnDispatchAbleTime     = 0;
            lOnResultChangeTime     = 0;
            lOnFinishTime           = 0;
        }

        /**
         * Each average divides by the count, or by 1 when the count is 0, so a callback that never
         * ran shows an average of 0.0.
         */
        @Override
        public String toString(){
            String sRet = "";
            sRet += "BeginCount = " + String.valueOf(lOnBeginCount) + " BeginTime = " + String.valueOf(lOnBeginTime) + " Avg = " + String.valueOf((double)lOnBeginTime / (lOnBeginCount == 0 ? 1 : lOnBeginCount)) + "\n";
            sRet += "EndCount = " + String.valueOf(lOnEndCount) + " EndTime = " + String.valueOf(lOnEndTime) + " Avg = " + String.valueOf((double)lOnEndTime / (lOnEndCount == 0 ? 1 : lOnEndCount)) + "\n";
            sRet += "PauseCount = " + String.valueOf(lOnPauseCount) + " PauseTime = " + String.valueOf(lOnPauseTime) + " Avg = " + String.valueOf((double)lOnPauseTime / (lOnPauseCount == 0 ? 1 : lOnPauseCount)) + "\n";
            sRet += "ResumeCount = " + String.valueOf(lOnResumeCount) + " ResumeTime = " + String.valueOf(lOnResumeTime) + " Avg = " + String.valueOf((double)lOnResumeTime / (lOnResumeCount == 0 ? 1 : lOnResumeCount)) + "\n";
            sRet += "ProgressCount = " + String.valueOf(lOnProgressCount) + " ProgressTime = " + String.valueOf(lOnProgressTime) + " Avg = " + String.valueOf((double)lOnProgressTime / (lOnProgressCount == 0 ? 1 : lOnProgressCount)) + "\n";
            sRet += "TextNotifyCount = " + String.valueOf(lOnTextNotifyCount) + " TextNotifyTime = " + String.valueOf(lOnTextNotifyTime) + " Avg = " + String.valueOf((double)lOnTextNotifyTime / (lOnTextNotifyCount == 0 ? 1 : lOnTextNotifyCount)) + "\n";
            sRet += "DispatchAbleCount = " + String.valueOf(lOnDispatchAbleCount) + " DispatchAbleTime = " + String.valueOf(lOnDispatchAbleTime) + " Avg = " + String.valueOf((double)lOnDispatchAbleTime / (lOnDispatchAbleCount == 0 ? 1 : lOnDispatchAbleCount)) + "\n";
            sRet += "ResultChangeCount = " + String.valueOf(lOnResultChangeCount) + " ResultChangeTime = " + String.valueOf(lOnResultChangeTime) + " Avg = " + String.valueOf((double)lOnResultChangeTime / (lOnResultChangeCount == 0 ? 1 : lOnResultChangeCount)) + "\n";
            sRet += "FinishCount = " + String.valueOf(lOnFinishCount) + " FinishTime = " + String.valueOf(lOnFinishTime) + " Avg = " + String.valueOf((double)lOnFinishTime / (lOnFinishCount == 0 ? 1 : lOnFinishCount)) + "\n";
            return sRet;
        }
    }

    /**
     * Holds the task's statistics; created with each Task and logged at onEnd.
     */
    static public class TaskInfo{
        public TaskStat stat;                   // 运行时间统计

        public TaskInfo(){
            stat = new TaskStat();
        }
    }
}
