package com.lorsalix.cleanmaster.Engine;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageFile;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.Setting;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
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
    /**
     * Worker state for scanning: pendingFiles is guarded by lock, and fileAvailable starts at zero
     * permits, so a consumer blocks until a producer releases one permit per queued file.
     */
    private static class ScanDispatchThreadContext
    {
        final Semaphore             fileAvailable = new Semaphore(0);   // 有可用的文件则就绪
        final Queue<GarbageFile>    pendingFiles = new LinkedList<>();  // 待处理文件队列
        final Lock                  lock = new ReentrantLock();

    }

    /**
     * Same pattern as the scan context: compressTasks is guarded by lock, and the semaphore starts
     * empty, so a waiter blocks until a task is queued and a permit is released.
     */
    static class CleanDispatchThreadContext
    {
        final Semaphore             semaphore = new Semaphore(0);   // 有可用的任务则就绪
        final Queue<CompressTask>   compressTasks = new LinkedList<>(); // 待处理任务队列
        final Lock                  lock = new ReentrantLock();

        private CleanDispatchThreadContext() {}
    }

    /*  device单元
     *  不属于任务范围，一直存在于类的实例中，表示手机的状态
     */
    private static class Device
    {
        public static class InstalledAppInfo
        {
            public String       strPackageName;
            public String       strShowName;
            public String       strVersion;
            public int          nVersion;
            public Drawable     icon;
        }

        public TreeMap<String, InstalledAppInfo>    installedApps = new TreeMap<>();            // 安装软件列表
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

    static class CompressTask
    {
        public String   strAbsoluteUrl;
        public int      nQuality;
        public float    fWidthScale;
        public float    fHeightScale;
        public COMPRESS_SOURCE_TYPE     srctype = COMPRESS_SOURCE_TYPE.INVALID;
        public Bitmap.CompressFormat    img_target_fmt = Bitmap.CompressFormat.JPEG;
        public long     lSize;

        private CompressTask() {}

        public enum COMPRESS_SOURCE_TYPE
        {
            INVALID,
            PICTURE,
            PHOTO,
            SCREENSHOT,
            VIDEO
        }
    }

    static class CompressResult
    {
        public String   strName;
        public long     lSizeOri;
        public long     lSizeCompress;
        public int      nWidthOri;
        public int      nHeightOri;
        public int      nWidthCompress;
        public int      nHeightCompress;

        private CompressResult() {}

        /**
         * -1 marks every size and dimension as not yet known. This keeps a reset result apart from
         * a real zero-byte or zero-pixel value.
         */
        public void reset()
        {
            strName = null;
            lSizeOri        = -1;
            lSizeCompress   = -1;
            nWidthOri       = -1;
            nHeightOri      = -1;
            nWidthCompress  = -1;
            nHeightCompress = -1;
        }
    }

    static class Task   // 存放Task相关信息的数据结构定义
    {
        private Task() {}

        public Engine   eg;
        public int      nTaskID;
        public Param    param;
        public Result   res;
        public TaskInfo tinfo;

        /**
         * The state starts at 0, and resume sets it to 1 while holding lrState.
         */
        public AtomicInteger    state;  // 任务的运行状态
        public Lock             lrState;// 保证状态的获取
        public Semaphore        semState;

        {
            state       = new AtomicInteger(0);
            lrState     = new ReentrantLock();
            // semState starts with no permits, so an acquire blocks until resume releases one.
            semState    = new Semaphore(0);
            tinfo       = new TaskInfo();
        }
    }

    private static class FS
    {

        public static class FileRecord implements Comparable
        {
            public String strUrl;
            public long lSize;
            public boolean bDir;

            /**
             * Records are ordered by path without regard to case. A TreeSet of them therefore
             * treats "A.jpg" and "a.jpg" as the same entry and keeps only the first one added. A
             * null or non-FileRecord argument throws ClassCastException.
             */
            @Override
            public int compareTo(Object src)
            {
                if(src == null || !(src instanceof FileRecord))
                    throw new ClassCastException("FileRecord clone can't convert parameter src to current class");

                FileRecord fn = (FileRecord)src;
                return strUrl.compareToIgnoreCase(fn.strUrl);
            }
        }

        public long lLastUpdateTime;
        public TreeSet<FileRecord> nodes = new TreeSet<>();

        public void reset()
        {
            lLastUpdateTime = 0;
        }

    }

    private ReadWriteLock                       m_rwCallBack    = new ReentrantReadWriteLock();
    private TreeMap<Integer, CallBack>          m_callbacks     = new TreeMap<>();
    private ReadWriteLock                       m_rwDevice      = new ReentrantReadWriteLock();
    private Device                              m_device        = new Device();
    private ReadWriteLock                       m_rwSupport     = new ReentrantReadWriteLock();
    private Support                             m_support       = new Support();
    private ReadWriteLock                       m_rwTask        = new ReentrantReadWriteLock();
    private TreeMap<Integer, Task>              m_tasks         = new TreeMap<>();
    private ReadWriteLock                       m_rwThds        = new ReentrantReadWriteLock();
    private TreeSet<ThreadEx>                   m_thds          = new TreeSet<>();
    private ReadWriteLock                       m_rwHistory     = new ReentrantReadWriteLock();
    private History                             m_history       = new History();
    private boolean                             m_bInitialized;
    private boolean                             m_bStartuped;
    private boolean                             m_bDebugMode;

    /**
     * Callbacks are keyed by hashCode(). Registering the same callback twice is a no-op. A
     * different callback whose hashCode collides with one already registered is silently ignored.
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

    /**
     * If the engine is still started, it is shut down with task cancellation before the
     * initialization check runs. A call on an uninitialized but started engine therefore still
     * stops everything before it throws. Each unit is cleared under its own write lock, one at a
     * time, and no two locks are ever held together.
     */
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
            task.state.set(1);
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
     * Each history node is stored as two settings, "Engine.History.Clean.Count.<type>" and
     * "Engine.History.Clean.Size.<type>", read under the history read lock.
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
     * The file is built as a .temp file, then encrypted, then renamed over the final name. The
     * section order below is the file layout: each collection is written as an int count followed
     * by its entries, and each ownerapps list is written as an int count followed by that many
     * ints. Reordering, adding or removing a field changes the format. Returns false on any write
     * exception, or when the final file is shorter than the size threshold.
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

            // A 1 MiB buffer, so most writes reach the file in large blocks.
            bos = new BufferedOutputStream(fos, 1024*1024);
            dos = new DataOutputStream(bos);

            // 1.3
            dos.writeInt(115);              // 魔数
            dos.writeInt(7);

            // 先写各个map文件
            // 写ads文件
            dos.writeInt(m_support.ads.size());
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

            // The three ratios are written last, after all collections.
            dos.writeFloat(m_support.fPhotoExpectCompressRatio);
            dos.writeFloat(m_support.fScreenshotExpectCompressRatio);
            dos.writeFloat(m_support.fVideoRecordExpectCompressRatio);
        }
        catch (Exception e)
        {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            return false;
        }
        finally
        {
            // Streams are closed outermost first. Closing dos flushes bos, and closing bos flushes
            // into fos. Closing fos first would drop the buffered bytes.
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
            // complete temp file. It also runs after a failed write.
            try
            {
                Crypt.CryptFile(Cmn.SUPPORTBINARY_NAME + ".temp", "Hello World!".getBytes("UTF-8"));
            }
            catch (Exception e)
            {
                Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
            }

            // The old final file was deleted at the start. If the rename fails, no file exists
            // under the final name.
            try
            {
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
        if(bin_file.length() < 556032)
        {
            Log.e("CleanMaster.Exception", "The support binary file is too small, maybe broken!");
            if(!bin_file.delete())
                Log.e("CleanMaster.Exception", "Delete broken binary file failed!");
            return false;
        }

        return true;
    }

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
     * This only flips the started flag. Calling startup twice without a shutdown in between
     * throws.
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
     * Removal is by hashCode(), so this removes whichever registered callback has the same hash as
     * the argument. Unregistering a callback that is not present does nothing.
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
}
