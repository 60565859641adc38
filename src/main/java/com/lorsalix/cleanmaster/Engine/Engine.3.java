package com.lorsalix.cleanmaster.Engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageFile;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageGroup;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Param.ScanParam;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.Engine.Result.ScanResult;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Stat.Stat;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Engine {
    /**
     * One unit of engine work: the lock and semaphore guard and signal changes of state, which the
     * engine thread waits on to resume.
     */
    static class Task {
        public  Param               param;                                                          //! 任务的参数
        public  Result              res;                                                            //! 任务的结果
        public  Engine              eg;                                                             //! 任务所属的执行引擎
        public  int                 nTaskID;                                                        //! 分配给任务的ID
        public  AtomicInteger       state = new AtomicInteger(0);                                   //! 任务状态
        public  Lock                lrState = new ReentrantLock();                                  //! 操作任务状态所需要的锁
        public  Semaphore           semState = new Semaphore(0);                                    //! 引擎线程等待任务恢复时等待的信号灯
        public  TaskInfo            tinfo = new TaskInfo();                                         //! 运行时动态数据

        private Task() {}
    }
    public static class GetGarbageInfoResult
    {
        public Cmn.GARBAGE_TYPE  type = Cmn.GARBAGE_TYPE.NOTGARBAGE;                                //! 垃圾类型
        public String            strKey = "";                                                       //! 垃圾项ID
        public String            strShowName = "";                                                  //! 显示的名字
        public Drawable          icon = null;                                                       //! 显示的图标
        public boolean           bCritical = false;                                                 //! 是否敏感
    }

    /**
     * Per-thread handoff: the lock guards pendingFiles and the semaphore counts files queued plus
     * the final end signal.
     */
    private static class ScanDispatchThreadContext
    {
        final Semaphore         fileAvailable = new Semaphore(0);               //! 有新的文件需要处理
        final Queue<GarbageFile> pendingFiles = new LinkedList<>();        //! 等待被处理的文件
        final Lock              lock = new ReentrantLock();     //! 操作队列需要的锁
    }

    private Context                     m_ctx;
    private boolean                     m_bDebugMode;
    private ReadWriteLock               m_rwDevice = new ReentrantReadWriteLock();
    private Device                      m_device = new Device();                                    //! 执行引擎所需要的一些配置参数

    private void executeScan(Task task)
    {
        callbackResultChange(task);                     //! 通知扫描开始了
        ScanParam   param = (ScanParam)task.param;

        /* Workflow控制状态检测及切换运行状态 */
        if(taskStateBegin(task) == 3)
            return;

        /* 准备环境 */
        try
        {
            // A failed prepare() is only logged; the scan still runs on whatever state the device
            // data is in.
            prepare(false, true, false, true);
        }
        catch(Exception e)
        {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
        }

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
            if(param.bIncludeAppCache)
            {
                long startTime = System.currentTimeMillis();
                PackageManager pm = m_ctx.getPackageManager();
                try
                {
                    // getPackageSizeInfo is looked up by reflection; if the lookup or an invoke
                    // throws, the catch below logs it, and nScanAppInfo holds only the queries
                    // already issued.
                    Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    if (getPackageSizeInfo != null)
                    {
                        try
                        {
                            // The read lock covers only issuing the queries; the callbacks arrive
                            // later on another thread, outside this lock.
                            m_rwDevice.readLock().lock();                   /* 防止执行过程中installedApps被修改 */
                            for (Map.Entry<String, Device.InstalledAppInfo> item : m_device.installedApps.entrySet())
                            {
                                getPackageSizeInfo.invoke(pm, item.getValue().strPackageName, new IPackageStatsObserver.Stub()
                                {
                                    @Override
                                    public void onGetStatsCompleted(PackageStats pStats, boolean bSucc)
                                    {
                                        if (bSucc && pStats.cacheSize > 0)
                                        {
                                            try
                                            {
                                                ScanResult res = (ScanResult) task.res;
                                                try
                                                {
                                                    // Callbacks run concurrently with the dispatch
                                                    // threads, so every change to the shared result
                                                    // takes its write lock.
                                                    res.rw.writeLock().lock();
                                                    /* 
                                                     * 异步收到，需要判断是否为系统应用
                                                     * 有可能在扫描过程当中，用户把某个应用的数据进行了清理或者其他什么行为导致pStats.packageName现在已经不存在
                                                     * 对于这样的垃圾，就视为不存在了
                                                     */
                                                    ApplicationInfo info = pm.getApplicationInfo(pStats.packageName, 0);
                                                    // The package may have gone since the query;
                                                    // getApplicationInfo then throws
                                                    // NameNotFoundException, which is logged, and the
                                                    // entry is dropped. System apps are never added.
                                                    if((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                                                    {
                                                        GarbageFile      garbageFileInfo = new GarbageFile();
                                                        garbageFileInfo.strAbsoluteUrl = pStats.packageName;
                                                        garbageFileInfo.lSize = pStats.cacheSize;
                                                        // A random UUID key makes each app's cache its own
                                                        // garbage item.
                                                        pushGarbageFileToResult(task, res, Cmn.GARBAGE_TYPE.APPCACHE, UUID.randomUUID().toString(), "", false, garbageFileInfo);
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
                                        // Released on every callback, failed, zero-sized, system
                                        // or missing, so the wait after the file scan gets exactly
                                        // one permit per issued query.
                                        semAppInfo.release();
                                    }
                                });
                                // Counted only after invoke returns; this count sets how many
                                // permits are awaited below.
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
                        String strPath = cursor.getString(0);
                        if(strPath == null || strPath.isEmpty())
                            continue;
                        int nSlash = strPath.lastIndexOf('/');
                        if(nSlash == -1)
                            continue;
                        String strDir = strPath.substring(0, nSlash);
                        // Skip paths no longer than the storage prefix, such as the storage root
                        // itself.
                        if(strDir.length() <= Cmn.SDCARD_PATH_LEN)
                            continue;
                        // Lower-cased into a sorted set, so a parent directory sorts directly
                        // before its subdirectories.
                        setDirs.add(strDir.toLowerCase());
                    }
                    cursor.close();

                    /* 去掉位于第一个目录之下的子目录 */
                    String strParent = "";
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
                        if(strDir.startsWith(strParent))
                            iterator.remove();
                    }

                    ScanResult res = (ScanResult)task.res;
                    for(String strDir : setDirs)
                        scanThumbnails(task, new File(strDir), res);
                }
                Log.d("CleanMaster.Workflow", "ScanThumbnail:" + String.valueOf(System.currentTimeMillis() - startTime) + "(ms)");
            }

            /* 扫描SD卡根目录 */
            File    file = Environment.getExternalStorageDirectory();
            // Throwing here still runs the finally below, so stats are recorded and callbackEnd()
            // is sent.
            if(file == null)
                throw new RuntimeException("CleanMaster.Engine.execute can't open SDCARD root dir");
            // One context, queue and semaphore per dispatch thread; scanFiles is handed all of
            // them to fill.
            ScanDispatchThreadContext[] context = new ScanDispatchThreadContext[param.nMultiThreadCount];
            for(int i = 0; i < context.length; i++)
                context[i] = new ScanDispatchThreadContext();
            // Local class so run() can read the enclosing task.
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
                    String          strLastAbsoluteUrl = "";
                    GetGarbageInfoResult lastGetGarbageInfoResult = null;
                    while(true)
                    {
                        try
                        {
                            // Each permit means one queued file or the end signal; a permit that
                            // finds the queue empty ends the thread, so every queued file needs
                            // its own permit.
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
                            // locking, including a NOTGARBAGE result; e.g. after "/sdcard/a",
                            // "/sdcard/a/b.txt" reuses it. The null check covers the empty initial
                            // path.
                            if(lastGetGarbageInfoResult != null && file.strAbsoluteUrl.startsWith(strLastAbsoluteUrl))
                                getGarbageInfoResult = lastGetGarbageInfoResult;
                            if(getGarbageInfoResult == null)
                            {
                                try
                                {
                                    res.rw.writeLock().lock();
                                    // floor() gives the greatest stored path not above this one;
                                    // if that path is a prefix, the file lies inside an already
                                    // classified group. E.g. key "/sdcard/x" matches
                                    // "/sdcard/x/y".
                                    String  strGroupUrl = res.listTempGarbageInfo.navigableKeySet().floor(file.strAbsoluteUrl);
                                    if(strGroupUrl != null && file.strAbsoluteUrl.startsWith(strGroupUrl))
                                        getGarbageInfoResult = res.listTempGarbageInfo.get(strGroupUrl);
                                }
                                finally
                                {
                                    res.rw.writeLock().unlock();
                                }
                            }
                            if(getGarbageInfoResult == null)
                            {
                                getGarbageInfoResult = new GetGarbageInfoResult();
                                // Classification runs outside the lock, so two threads may
                                // classify the same path; the later put wins.
                                getGarbageInfo(param, file, getGarbageInfoResult);              /* 获取文件更具体的信息 */
                                try
                                {
                                    res.rw.writeLock().lock();
                                    // Only real garbage goes into the shared map; NOTGARBAGE stays
                                    // in this thread's last-result cache.
                                    if(getGarbageInfoResult.type != Cmn.GARBAGE_TYPE.NOTGARBAGE)
                                        res.listTempGarbageInfo.put(file.strAbsoluteUrl, getGarbageInfoResult);
                                }
                                finally
                                {
                                    res.rw.writeLock().unlock();
                                }
                            }
                            strLastAbsoluteUrl = file.strAbsoluteUrl;
                            lastGetGarbageInfoResult = getGarbageInfoResult;

                            /* 添加到垃圾文件列表 */
                            if(getGarbageInfoResult.type != Cmn.GARBAGE_TYPE.NOTGARBAGE)
                            {
                                try
                                {
                                    res.rw.writeLock().lock();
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
                                try
                                {
                                    res.rw.writeLock().lock();
                                    // Non-garbage files still count toward the total file count.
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
                            // Checked after every file, even one that threw; a state of 3 stops
                            // the thread even with files still queued.
                            if(taskStateCheck(task) == 3)       //! 防止死循环
                                break;
                        }
                    }
                    Log.d("CleanMaster.Workflow", "ScanDispatchThreadComplete!");
                }
            }
            // nMultiThreadCount sets both the thread count and the context count; thread i serves
            // context i.
            ScanDispatchThread[] thdList = new ScanDispatchThread[param.nMultiThreadCount];
            for(int i= 0; i < thdList.length; i++)
                thdList[i] = new ScanDispatchThread(context[i]);
            for(ScanDispatchThread thd : thdList)
                thd.start();
            long startTime = System.currentTimeMillis();
            LongRef     lSizeRef = new LongRef();
            scanFiles(file, task, context, true, lSizeRef);
            Log.d("CleanMaster.Workflow", "ScanFiles:" + String.valueOf(System.currentTimeMillis() - startTime) + "(ms)");

            // One extra permit per context, given only after scanFiles has returned, is the end
            // signal: once its queue is drained, each thread finds it empty and exits.
            for(ScanDispatchThreadContext thdctx : context)
                thdctx.fileAvailable.release();
            // All dispatch threads finish before waiting on the app-cache callbacks, so no result
            // writes remain once callbackFinish() runs.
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
            // Blocks until every issued size query has called back; an interrupted acquire is
            // logged and the loop moves on with one fewer permit taken.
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
            callbackFinish(task);
        }
        finally
        {
            try
            {
                /* 统计临时用信息 */
                ScanResult  res = (ScanResult)task.res;
                // Stats are recorded even when the scan threw, from whatever the result holds so
                // far.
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
     * Mutable holder so scanFiles can add to a running total through a reference; the atomic
     * allows updates from more than one thread.
     */
    private static class LongRef
    {
        AtomicLong  count = new AtomicLong();
    }

}
