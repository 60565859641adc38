package com.lorsalix.cleanmaster.Engine;
import android.graphics.drawable.Drawable;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Engine {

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

        /**
         * A new Resource starts with every icon null and the update time 0, the same state that
         * reset() restores.
         */
        public Resource()
        {
            reset();
        }

        /**
         * After this, every icon field reads null until it is assigned again, so callers must
         * handle a null Drawable.
         */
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

    private static class Support
    {
        /**
         * The owner list is created in the constructor so it is never null on a fresh node. The
         * same holds for AppPath, Cache and AppData, while WhiteInfo, AppInfo and CriticalAppInfo
         * leave their strings null.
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

        public static class AppInfo
        {
            public int id;
            public String strAppName;
            public String strPackageName;
        }

        public static class AppPath
        {
            public String strPath;
            public ArrayList<Integer> ownerapps;

            public AppPath() {
                ownerapps = new ArrayList<Integer>();
            }
        }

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

        public static class CriticalAppInfo{
            public String strAppName;
            public String strMachineName;
            public String strPackageName;
        }


        
        public long                     lLastUpdateTime = 0;

        /**
         * Every lookup table here is a TreeMap or TreeSet with natural String ordering, so keys
         * match exactly and case-sensitively, and a null key throws NullPointerException.
         */
        public TreeMap<String, ADNode>  ads = new TreeMap<String, ADNode>();                // 广告
        public TreeSet<String>          apkpaths = new TreeSet<String>();
        public TreeMap<Integer, AppInfo>                appinfos = new TreeMap<Integer, AppInfo>();
        public TreeMap<String, AppPath>                 apppaths = new TreeMap<String, AppPath>();
        public TreeMap<String, Cache>                   caches = new TreeMap<String, Cache>();
        public TreeMap<String, AppData>                 appdatas = new TreeMap<String, AppData>();
        public TreeMap<String, WhiteInfo>               whites = new TreeMap<String, WhiteInfo>();
        public TreeSet<String> pictureexts = new TreeSet<String>(), videoexts = new TreeSet<String>(), musicexts = new TreeSet<String>(), compressedexts = new TreeSet<String>(), documentexts = new TreeSet<String>();
        public TreeSet<String> picturekeywords = new TreeSet<String>(), screenshotkeywords = new TreeSet<String>();
        public TreeMap<String, CriticalAppInfo>         criticalapps = new TreeMap<String, CriticalAppInfo>();
        public TreeSet<String> garbagepaths = new TreeSet<String>();

        public float fPhotoExpectCompressRatio = 6;
        public float fScreenshotExpectCompressRatio = 6;
        public float fVideoRecordExpectCompressRatio = 8;
        
        public int nMaxValidDirectoryDepth = 4;

        /**
         * Restores the same defaults as the field initializers above (ratios 6, 6 and 8, depth 4).
         * A changed default must be changed in both places, or a reset object will differ from a
         * new one.
         */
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

    public static class History
    {
        /**
         * Keyed by garbage type. As a TreeMap with natural ordering, entries iterate in the enum's
         * declaration order, and a null key throws NullPointerException.
         */
        public TreeMap<Cmn.GARBAGE_TYPE, CleanResult.Node> nodes;
        public History()
        {
            nodes            = new TreeMap<Cmn.GARBAGE_TYPE, CleanResult.Node>();
        }
    }

    static class Task
    {
        public Engine                       eg;                                                             // Task对应的Engine
        public int                          nTaskID;                                                        // 任务ID
        public AtomicInteger                state;                                                          // 任务当前状态
        public Param                        param;                                                          // 任务参数
        public Result                       res;                                                            // 保存执行结果
        public Lock                         lrState;                                                        // 保护State本身的锁
        public Semaphore                    semState;
        public TaskInfo                     tinfo;                                                          // 任务的一些信息, 包括运行时间等

        /**
         * The constructor is private, so only code inside Engine can create a Task. The semaphore
         * starts with no permits, so the first acquire blocks until some thread calls release. eg,
         * param and res are left null here.
         */
        private Task()
        {
            state                           = new AtomicInteger(0);
            lrState                         = new ReentrantLock();
            semState                        = new Semaphore(0);
            tinfo                           = new TaskInfo();
        }
    }

    /**
     * Holds a counter inside an object so it can be passed around and changed in place. AtomicLong
     * keeps increments from separate threads from being lost.
     */
    private static class LongRef
    {
        AtomicLong count = new AtomicLong();
    }

    static public class GetGarbageInfoResult{
        /*封装GetGarbageInfo的结果*/
        public Cmn.GARBAGE_TYPE type;
        public String strKey;
        public String strShowName;
        public Drawable icon;
        public boolean bCritical;

        /**
         * Defaults mean "not garbage" with empty, non-null strings, so a caller can read the key
         * and name without a null check. Only icon stays null.
         */
        public GetGarbageInfoResult(){
            type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
            strKey = "";
            strShowName = "";
            icon = null;
            bCritical = false;
        }
    }

    static public class GlobalStat{
        public AtomicLong lPrepareSupportTime;
        public AtomicLong lPrepareSupportCount;
        public AtomicLong lPrepareDeviceTime;
        public AtomicLong lPrepareDeviceCount;
        public AtomicLong lPrepareResourceTime;
        public AtomicLong lPrepareResourceCount;
        public AtomicLong lPrepareFSTime;
        public AtomicLong lPrepareFSCount;

        /**
         * The AtomicLong objects must be created before reset() runs, since reset() calls set() on
         * each of them and would throw NullPointerException on a null field.
         */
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

        /**
         * Zeroes every counter. Each set() is atomic on its own, but the group is not cleared as
         * one step, so a concurrent reader may see some counters reset and others not.
         */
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

        /**
         * Prints one name=value pair per line, each ending with a newline. Values are read one at
         * a time, not as a consistent snapshot.
         */
        public String toString(){
            return "PrepareSupportTime=" + String.valueOf(lPrepareSupportTime.get()) + "\nPrepareSupportCount=" + String.valueOf(lPrepareSupportCount.get()) + "\nPrepareDeviceTime=" + String.valueOf(lPrepareDeviceTime.get()) + "\nPrepareDeviceCount=" + String.valueOf(lPrepareDeviceCount.get()) + "\nPrepareResourceTime=" + String.valueOf(lPrepareResourceTime.get()) + "\nPrepareResourceCount=" + String.valueOf(lPrepareResourceCount.get()) + "\nPrepareFSTime=" + String.valueOf(lPrepareFSTime.get()) + "\nPrepareFSCount=" + String.valueOf(lPrepareFSCount.get()) + "\n";
        }
    }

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

        /**
         * Zeroes every time and counter. The same object can be reused for a new run without
         * allocating a fresh TaskStat.
         */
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

        @Override
        public String toString(){
            String sRet = "";
            // Each average divides the total time by the call count, with a zero count replaced by
            // 1 so an unused callback prints its total (normally 0.0) instead of NaN. For example,
            // BeginTime 30 over BeginCount 4 gives Avg 7.5.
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

    static public class TaskInfo{
        public TaskStat stat;                   // 运行时间统计

        public TaskInfo(){
            stat = new TaskStat();
        }
    }
}
