package com.lorsalix.cleanmaster.Engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Engine
{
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
         * Instances are created only inside Engine.
         */
        private CompressResult()
        {
        }

        /**
         * -1 marks a field as not measured. New instances hold 0 and null until this is called.
         */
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

    private static class FS
    {
        public static class FileRecord implements Comparable
        {
            public String strUrl;
            public long   lSize;
            public boolean bDir;

            @Override
            public int compareTo(Object another)
            {
                // Null or any other type is rejected with ClassCastException, as Comparable
                // expects.
                if (another == null || !(another instanceof FileRecord))
                    throw new ClassCastException("FileRecord clone can't convert parameter src to current class");

                FileRecord other = (FileRecord)another;

                // Comparison ignores case, so a TreeSet keeps only one of two paths that differ
                // only in case. Adding the second one leaves the set unchanged.
                return strUrl.compareToIgnoreCase(other.strUrl);
            }
        }

        public TreeSet<FileRecord> nodes = new TreeSet<FileRecord>();

        public long                lLastUpdateTime;

        public void reset()
        {
            lLastUpdateTime = 0;
        }
    }

    static class Task
    {
        public Param        param;
        public Result       res;
        public Engine       eg;

        // Task identify infor
        public int                nTaskID;

        // State
        public AtomicInteger      state                 = new AtomicInteger(TASK_STATE_READY);      // 任务状态
        public Lock               lrState               = new ReentrantLock();                      // 状态锁
        /**
         * No permits at start, so an acquire blocks until some state change releases one.
         */
        public Semaphore          semState              = new Semaphore(0);

        public TaskInfo           tinfo                 = new TaskInfo();

        /**
         * Tasks are built through allocTask, which also assigns the ID and registers the task.
         */
        private Task()
        {
        }
    }

    public static class History
    {
        public TreeMap<Cmn.GARBAGE_TYPE, CleanResult.Node> nodes = new TreeMap<Cmn.GARBAGE_TYPE, CleanResult.Node>();
    }

    // Constants
    static public final String      TAG                 = "CleanMaster.Engine";
    static public final String      TAG_PERF            = "CleanMaster.Perf";
    static public final String      TAG_RESULT          = "CleanMaster.Result";
    static public final String      TAG_EXCEPTION       = "CleanMaster.Exception";
    static public final String      TAG_WORKFLOW        = "CleanMaster.Workflow";

    // Const
    static public final int TASK_STATE_INVALID    = -1;
    static public final int TASK_STATE_READY      = 0;
    static public final int TASK_STATE_EXECUTING  = 1;
    static public final int TASK_STATE_PAUSED     = 2;
    static public final int TASK_STATE_CANCELED   = 3;

    // Misc
    private boolean                                 m_bDebugMode;
    private boolean                                 m_bInitialized;
    private boolean                                 m_bStartuped;

    // Callback
    private ReadWriteLock                           m_rwCallBack    = new ReentrantReadWriteLock();
    private TreeMap<Integer, CallBack>              m_callbacks     = new TreeMap<>();

    // Device & SDCard
    private ReadWriteLock                           m_rwDevice          = new ReentrantReadWriteLock();
    private Device                                  m_device                              = new Device();

    // File system
    private ReadWriteLock                           m_rwFS          = new ReentrantReadWriteLock();
    private FS                                      m_fs            = new FS();

    // Resource & Support
    private ReadWriteLock                           m_rwSupport                     = new ReentrantReadWriteLock();
    private Support                                 m_support                       = new Support();

    private ReadWriteLock                           m_rwResource                    = new ReentrantReadWriteLock();
    private Resource                                m_resource                      = new Resource();

    // Task data
    private ReadWriteLock                           m_rwTask        = new ReentrantReadWriteLock();
    private TreeMap<Integer, Task>                  m_tasks         = new TreeMap<>();
    private AtomicInteger                           m_lastTaskID    = new AtomicInteger();

    // Execute threads
    private ReadWriteLock                           m_rwThds        = new ReentrantReadWriteLock();
    private TreeSet<ThreadEx>                       m_thds          = new TreeSet<>();

    // History data
    private ReadWriteLock                           m_rwHistory     = new ReentrantReadWriteLock();
    private History                                 m_history       = new History();

    // Global data
    private GlobalStat                              m_stat          = new GlobalStat();
    private Context                                 m_ctx;

    public Engine(Context m_ctx)
    {
        // A context is required, because compressImage broadcasts through it.
        if (m_ctx == null)
            throw new InvalidParameterException("CleanMaster.Engine's construct a engine object with a null android context");

        this.m_ctx = m_ctx;
    }

    //
    //
    // Task operation
    //
    //
    private Task allocTask()
    {
        Task task = new Task();
        task.eg     = this;
        // The ID is taken atomically outside the lock, so concurrent allocations never share an
        // ID. IDs start at 0.
        task.nTaskID = m_lastTaskID.getAndIncrement();

        try {
            m_rwTask.writeLock().lock();
            // Registration happens under the write lock, since other threads read the task map
            // under the read lock.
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
        long lTimeTmp = System.currentTimeMillis();
        // The start time is recorded before any callback runs, so it includes time spent in
        // onBegin.
        task.tinfo.stat.lStartTime = lTimeTmp;

        ArrayList<CallBack> listCB = new ArrayList<>();

        try
        {
            // Callbacks are copied under the read lock and invoked after it is released. A
            // callback that registers or unregisters needs the write lock, which cannot be taken
            // while this thread holds the read lock. Callbacks run in ascending key order.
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

        task.tinfo.stat.lOnBeginCount++;
        // Time is in milliseconds and covers all the callbacks for this event.
        task.tinfo.stat.lOnBeginTime += System.currentTimeMillis() - lTimeTmp;
        AppMain.getInstance().getStat().counter("Engine.Began." + task.param.method.toString());
    }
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
        // Stops at the first callback that answers true, so later ones are not asked. With no
        // callbacks registered the answer is false.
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
        // Exactly one of the canceled or ended counters is bumped per end event, before callbacks
        // run.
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
        Log.d(TAG_PERF, task.tinfo.stat.toString());
    }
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
    private void callbackTextNotify(Task task, String strNotify)
    {
        // The storage root is stripped from every occurrence before any callback sees the text.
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
        // Only JPEG and PNG are accepted, since later steps only know their extensions. Any other
        // format returns null.
        if (format != Bitmap.CompressFormat.JPEG && format != Bitmap.CompressFormat.PNG)
            return null;

        // A dot is required because the temporary and destination names are built around it.
        int nDotPos = strName.lastIndexOf('.');
        if (nDotPos < 0)
            return null;

        File fileSrc = new File(strName);
        if (!fileSrc.exists())
            return null;

        // The output goes next to the source under a fixed suffix. A stale copy from an earlier
        // run is removed first, and if it cannot be removed the call gives up.
        String strCompress = strName + ".imgcompress";
        File fileCompress = new File(strCompress);
        if (fileCompress.exists() && !fileCompress.delete())
            return null;

        // A bounds-only decode reads the dimensions without allocating pixels. A value of -1 means
        // the file could not be read as an image.
        BitmapFactory.Options optBounds = new BitmapFactory.Options();
        optBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strName, optBounds);
        if (optBounds.outHeight == -1 || optBounds.outWidth == -1)
            return null;

        BitmapFactory.Options optDecode = new BitmapFactory.Options();
        // These preset sizes do not steer the decode. A successful decodeFile overwrites them with
        // the size of the bitmap it produced, and the result reports that size.
        optDecode.outHeight = (int)(optBounds.outHeight * fScaleHeight);
        optDecode.outWidth = (int)(optBounds.outWidth * fScaleWidth);
        // Ratio of source to target size, truncated. Scales 0.5 and 0.25 give max(2.0, 4.0) = 4,
        // so a 4000x3000 picture decodes to about 1000x750. The decoder rounds this down to a
        // power of two, so 0.3 gives 3 and decodes at 2. Scales above 1 give 0, which the decoder
        // treats as 1, so there is never any upscaling.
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

        boolean bCompressed = bmp.compress(format, nQuality, stream);
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            Log.e(TAG_EXCEPTION, "Can't close compressed file");
        }

        // A failed compress can leave a partial file, so it is removed.
        if (!bCompressed)
        {
            if (!fileCompress.delete())
                Log.e(TAG_EXCEPTION, "Can't delete compressed file");
            return null;
        }

        // Sizes are read before any rename, while each path still holds what its name says.
        long lSizeCompress = fileCompress.length();
        long lSizeOri = fileSrc.length();

        // In debug mode the source is never touched. The compressed copy is discarded, but the
        // sizes it measured are still reported.
        if (!m_bDebugMode)
        {
            File fileSrcTemp;
            try
            {
                // The source is moved aside before the destination is written, so a destination
                // with the same name as the source (for example "b.jpg" saved as JPEG) is free to
                // take. For "/a/b.jpeg" the temporary name is "/a/b_imgsrctemp.jpeg".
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

            // The extension follows the output format. A PNG saved as JPEG ends up under a new
            // name, and the old path no longer exists.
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
                fileDest = new File(strDest);
                if (fileDest.exists() && !fileDest.delete())
                    throw new IOException();
                if (!fileCompress.renameTo(fileDest))
                    throw new IOException();
            }
            catch (Exception e)
            {
                // Rolls back the first rename so the original picture is back under its own name
                // before failing.
                if (!fileSrcTemp.renameTo(fileSrc))
                    Log.e(TAG_EXCEPTION, "Can't rename source temp file to source file");
                if (!fileCompress.delete())
                    Log.e(TAG_EXCEPTION, "Can't delete compressed file");
                return null;
            }

            // By this point the compressed picture is already in place. A leftover temporary copy
            // is only logged, and the result is still returned.
            if (!fileSrcTemp.delete())
                Log.e(TAG_EXCEPTION, "Can't delete temp source picture!");

            // Let the media scanner pick up the new file, and the removed one if the name changed
            Uri uriDest = Uri.fromFile(fileDest);
            Intent intentDest = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uriDest);
            m_ctx.sendBroadcast(intentDest);
            // The names differ whenever the extension changed, including by case alone ("b.JPG"
            // becomes "b.jpg"). In that case the vanished source path is scanned too.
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
}
