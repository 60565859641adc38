package com.lorsalix.cleanmaster.Engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Engine.Garbage.Garbage;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageFile;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageGroup;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Param.ScanParam;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.Engine.Result.ScanResult;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import java.io.File;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Engine
{
    private ReadWriteLock   m_rwFS              = new ReentrantReadWriteLock();
    private FS              m_fs                = new FS();
    private ReadWriteLock   m_rwSupport         = new ReentrantReadWriteLock();
    private Support         m_support           = new Support();
    private ReadWriteLock   m_rwTask            = new ReentrantReadWriteLock();
    private TreeMap<Integer,Task> m_tasks       = new TreeMap<>();
    private ReadWriteLock   m_rwThds            = new ReentrantReadWriteLock();
    private TreeSet<ThreadEx> m_thds            = new TreeSet<>();
    private boolean         m_bDebugMode;
    private Context         m_ctx;

    static class Task
    {
        public int                  nTaskID;
        public AtomicInteger        state       = new AtomicInteger( 0 );
        public Lock                 lrState     = new ReentrantLock();
        public Semaphore            semState    = new Semaphore( 0 );
        public Param                param;
        public Result               res;
        public TaskInfo             tinfo       = new TaskInfo();
        public Engine               eg;

        private Task() {}
    }

    static class CompressTask
    {
        public enum COMPRESS_SOURCE_TYPE
        {
            INVALID, PICTURE, PHOTO, SCREENSHOT, VIDEO
        };

        public COMPRESS_SOURCE_TYPE srctype         = COMPRESS_SOURCE_TYPE.INVALID;
        public String               strAbsoluteUrl;
        public long                 lSize;
        public int                  nQuality;
        public Bitmap.CompressFormat img_target_fmt = Bitmap.CompressFormat.JPEG;
        public float                fWidthScale;
        public float                fHeightScale;

        private CompressTask() {}
    }

    private static class ScanDispatchThreadContext
    {
        /**
         * One permit per file queued in pendingFiles; the queue is guarded by lock.
         */
        final Semaphore             fileAvailable   = new Semaphore( 0 );
        final Queue<GarbageFile>    pendingFiles    = new LinkedList<>();
        final Lock                  lock            = new ReentrantLock();
    }

    static class CleanDispatchThreadContext
    {
        /**
         * One permit per task queued in compressTasks; the queue is guarded by lock.
         */
        final Semaphore             semaphore       = new Semaphore( 0 );
        final Queue<CompressTask>   compressTasks   = new LinkedList<>();
        final Lock                  lock            = new ReentrantLock();

        private CleanDispatchThreadContext() {}
    }

    /**
     * Lets the local scan threads share one counter that many of them increment at once.
     */
    private static class LongRef
    {
        AtomicLong count = new AtomicLong();
    }

    private static class FS
    {
        public long                 lLastUpdateTime;
        public TreeSet<FileRecord>  nodes = new TreeSet<>();

        /**
         * Clears only the timestamp; nodes are kept.
         */
        public void reset()
        {
            lLastUpdateTime = 0;
        }

        public static class FileRecord implements Comparable
        {
            public String   strUrl;
            public long     lSize;
            public boolean  bDir;

            @Override
            public int compareTo( Object src )
            {
                // Only another FileRecord can be compared; null or any other type throws.
                if( src == null || !(src instanceof FileRecord) )
                    throw new ClassCastException( "FileRecord clone can't convert parameter src to current class" );

                FileRecord ns = (FileRecord)src;
                // Ordering ignores case, so two records whose paths differ only in case count as
                // equal and the set keeps only the first.
                return strUrl.compareToIgnoreCase( ns.strUrl );
            }
        };
    }

    private Cmn.PICTURE_TYPE getPictureType( String strFileName )
    {
        if( strFileName == null )
            throw new NullPointerException( "CleanMaster.Engine.getPictureType the picture file name is null" );

        // An empty name is NOTPICTURE, while every other miss below is UNKNOWN.
        if( strFileName.isEmpty() )
            return Cmn.PICTURE_TYPE.NOTPICTURE;

        Cmn.PICTURE_TYPE type = Cmn.PICTURE_TYPE.UNKNOWN;
        try
        {
            m_rwSupport.readLock().lock();

            // Case-sensitive substring match on the whole path; photo keywords are tried first, so
            // a name matching both lists is PHOTO.
            for( String strKeyword : m_support.picturekeywords )
            {
                if( strFileName.contains( strKeyword ) )
                {
                    type = Cmn.PICTURE_TYPE.PHOTO;
                    break;
                }
            }

            if( type == Cmn.PICTURE_TYPE.UNKNOWN )
            {
                for( String strKeyword : m_support.screenshotkeywords )
                {
                    if( strFileName.contains( strKeyword ) )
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

        if( type == Cmn.PICTURE_TYPE.UNKNOWN )
            return type;

        // Files below the size threshold (default 1024 * 1024 = 1048576 bytes) fall through to
        // UNKNOWN, the same as files matching no keyword. File.length gives 0 for a missing file,
        // so those end up UNKNOWN too.
        if( new File( strFileName ).length() >= Setting.getInstance().getLong( "ImageCompress.MinPictureSize", 1024 * 1024 ) )
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Reads only the dimensions; no pixel buffer is allocated.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( strFileName, opts );

            if( (opts.outWidth > 0 && opts.outHeight > 0)
                    && (opts.outWidth >= Setting.getInstance().getLong( "ImageCompress.MinPictureSide", 1600 ))
                    && (opts.outHeight >= Setting.getInstance().getLong( "ImageCompress.MinPictureSide", 1600 )) )
            {
                // 宽高比取长边与短边之比
                float fRatio = opts.outHeight != 0 && opts.outWidth > opts.outHeight ? ((float) opts.outWidth / opts.outHeight) : 1.0f;
                if( opts.outWidth != 0 && opts.outHeight > opts.outWidth )
                    fRatio = (float) opts.outHeight / opts.outWidth;

                // Keeps the type only when long side / short side is at most the limit: 4000x3000
                // gives 1.33 and is kept, 1600x20000 gives 12.5 and is rejected with the default
                // 10.
                if( !( fRatio > Setting.getInstance().getFloat( "ImageCompress.MaxPictureWidthHeightRatio", 10.0f ) ) )
                    return type;
            }
        }
        return Cmn.PICTURE_TYPE.UNKNOWN;
    }

    private Task getTask( int nTaskID )
    {
        try
        {
            m_rwTask.readLock().lock();
            // Returns null when no task has this ID.
            return m_tasks.get( nTaskID );
        }
        finally
        {
            m_rwTask.readLock().unlock();
        }
    }

    private void pushCompressTask( CompressTask ct, CleanDispatchThreadContext[] ctcdtc )
    {
        // Spreads tasks over the contexts at random; an empty array fails with an
        // ArithmeticException from the modulo.
        int nRand = (int)(Math.random() * 65535);
        CleanDispatchThreadContext ctx = ctcdtc[nRand % ctcdtc.length];

        // 分发tasks
        try
        {
            ctx.lock.lock();
            // The task is queued before the permit is released, so a woken consumer always finds
            // it.
            ctx.compressTasks.add( ct );
        }
        finally
        {
            ctx.lock.unlock();
        }
        ctx.semaphore.release();
    }

    /**
     * Updates res, gg and g with no lock of its own; scanThumbnails calls it under res.rw's write
     * lock.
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
            // Deltas are queued parent first (group, then garbage, then file), each followed by a
            // change callback, so a listener never meets a child before its parent.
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

        // bCritical is only ever raised, never cleared, once any file of the garbage is major.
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
            res.lExpectCleanSize += garbageFile.lSize;
            gg .lExpectCleanSize += garbageFile.lSize;
            g  .lExpectCleanSize += garbageFile.lSize;
        }
        else
        {
            res.lExpectCleanSize += garbageFile.lSize;
            gg .lExpectCleanSize += garbageFile.lSize;
            g  .lExpectCleanSize += garbageFile.lSize;
        }

        try
        {
            // If the clone fails, the counters above are already increased but the file is missing
            // from g.files and from the deltas.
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
        // Logs progress only on every hundredth file.
        if( res.lCleanFileCount % 100 == 0 )
            Log.d( "CleanMaster.Workflow", "GarbageFileCount:" + String.valueOf( res.lCleanFileCount ) + " GarbageFileSize:" + Cmn.getStorageSize( res.lExpectCleanSize, true ) );
    }

    private void pushToGarbagePathList( String strUrl )
    {
        String strIndex = Cmn.toExtractPath( strUrl );
        if( strIndex.isEmpty() )
            return;

        // Tracks the deepest registered path; scanFiles descends into directories only down to
        // this depth. An empty extracted path is ignored and does not raise it.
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
            public ScanFileThread[]     thds;
            public Semaphore            sem     = new Semaphore(0);
            public Lock                 lr      = new ReentrantLock();
            public Queue< Pair<File,Boolean> > tasks
                                        = new LinkedList<>();

            public ScanFileThread(){ super( "ScanFileThread" ); }

            @Override
            public void run()
            {
                do
                {
                    try
                    {
                        while( true )
                        {
                            // Each worker quits after one second without a permit, and this idle
                            // timeout is also what ends the whole scan: once every queue stays
                            // empty that long, all threads return and the joins in scanFiles
                            // complete.
                            if( !sem.tryAcquire( 1000, TimeUnit.MILLISECONDS ) )
                                return;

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
                            if( fileNode == null )
                                return;

                            File    curFile = fileNode.first;
                            boolean bCheck  = fileNode.second;
                            String  strAbsoluteUrl = curFile.getAbsolutePath();

                            if( strAbsoluteUrl.length() > Cmn.SDCARD_PATH_LEN )
                            {
                                long lCount;
                                try
                                {
                                    m_rwFS.readLock().lock();

                                    // Progress is the number of visited paths found in m_fs.nodes
                                    // against the size of that set; floor plus an ignore-case
                                    // compare finds an equal record regardless of case.
                                    lCount = m_fs.nodes.size();
                                    FS.FileRecord tmp = new FS.FileRecord();
                                    tmp.strUrl = strAbsoluteUrl;
                                    FS.FileRecord node = m_fs.nodes.floor( tmp );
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

                            boolean bIsDir = curFile.isDirectory();
                            // The trailing "/" must be added before the key is built, because
                            // garbage paths are matched as prefixes ending in "/".
                            if( bIsDir && !strAbsoluteUrl.endsWith( "/" ) )
                                strAbsoluteUrl += "/";

                            callbackTextNotify( task, m_ctx.getResources().getString( R.string.Engine_ScanFile ) + strAbsoluteUrl );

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
                                        // Entries may carry a "/|" suffix; only the text before it
                                        // is compared with the key.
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
                                            // An exact match turns bCheck off, so children inherit
                                            // false and are no longer filtered against
                                            // garbagepaths.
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

                                    // Skips the directory entirely, neither dispatching nor
                                    // descending into it. Pruning needs both sorted neighbours to
                                    // be longer than the key and not start with it; a missing
                                    // neighbour, or one no longer than the key, leaves its flag
                                    // true. With key "dcim/" and neighbours "aa/bb/cc/" and
                                    // "zz/yy/xx/", both flags turn false and the directory is
                                    // dropped.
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
                            ScanDispatchThreadContext fthc = sdtcs[nRand % sdtcs.length];

                            // 分发tasks
                            GarbageFile nodeSummary = new GarbageFile();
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
                                // The node is queued before its permit is released, so a consumer
                                // that gets a permit always finds an entry.
                                fthc.pendingFiles.add( nodeSummary );
                            }
                            finally
                            {
                                fthc.lock.unlock();
                            }
                            fthc.fileAvailable.release();

                            // 放入到待扫描列表中
                            if( nodeSummary.bDir && nodeSummary.nDepth <= m_support.nMaxValidDirectoryDepth )
                            {
                                File[] files = curFile.listFiles();
                                // An unreadable directory is logged and not descended; the node
                                // itself was already dispatched.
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
                                            // state is 3.
                                            if( taskStateCheck( task ) == 3 )
                                                break;
                                        }
                                    }
                                }
                            }
                            // Exactly one node is handled per pass; breaking here lets the outer
                            // loop check the task state before the next permit. The continue above
                            // bypasses that check.
                            break;
                        }
                    }
                    catch( InterruptedException e )
                    {
                        return;
                    }
                    catch( Exception e )
                    {
                        Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
                    }
                }
                while( taskStateCheck( task ) != 3 );
            }
        };

        // 1. 初始化线程池
        ScanFileThread[]    thds    = new ScanFileThread[ ((ScanParam)task.param).nMultiThreadCount * 2 ];
        for( int i = 0; i < thds.length; i++ )
            thds[i] = new ScanFileThread();

        // thds must be set before start, since run reads it to spread child nodes across the pool.
        for( ScanFileThread thd : thds ) thd.thds = thds;
        // 2. 启动所有扫描线程
        for( ScanFileThread thd : thds ) thd.start();
        // 3. 放入第一个任务
        int nRand = (int)(Math.random() * 65535);
        // Seeds the pool with the root node on one random thread; the others pick up work as
        // children are spread out.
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
                // A failed join is logged and the remaining threads are still joined.
                thd.join();
            }
            catch( Exception e )
            {
                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
            }
        }
    }

    /**
     * Walks the tree recursively and adds every regular file as THUMBNAIL under one garbage keyed
     * by the Engine_Thumbnail string, with an empty show name and not major. A missing path is
     * ignored.
     */
    private void scanThumbnails( Task task, File file, ScanResult res )
    {
        if( !file.exists() )
            return;

        if( file.isDirectory() )
        {
            // An unreadable directory is logged and skipped, and the rest of the walk continues.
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
        // Returns 1 only after this caller itself moves the state from 0 to 1. While the state is
        // 2 it blocks on semState and retries; any other state returns 3 at once. An interrupted
        // wait is logged and the loop tries again.
        while( !task.state.compareAndSet( 0, 1 ) )
        {
            if( task.state.get() != 2 )
                return 3;

            try
            {
                task.semState.acquire();
            }
            catch( Exception e )
            {
                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
            }
        }

        return 1;
    }

    private int taskStateCheck( Task task )
    {
        int state = task.state.get();
        if( state == 2 )
        {
            try
            {
                // Returns 1 after the permit without rereading the state, so a change made while
                // blocked is only seen on the next check.
                task.semState.acquire();
                return 1;
            }
            catch( Exception e )
            {
                Log.e( "CleanMaster.Exception", Cmn.getStackTrace( e ) );
                return 1;
            }
        }
        else if( state == 3 )
        {
            return 3;
        }
        else
        {
            return 1;
        }
    }

    public void cancel( int nTaskID )
    {
        // Negative IDs are rejected before any lookup.
        if( nTaskID < 0 )
            throw new InvalidParameterException( "CleanMaster.Engine.cancel nTaskID is below zero" );

        // A task in state 2 is first resumed so threads blocked on semState wake and can observe
        // the 3 set below.
        if( getTaskState( nTaskID ) == 2 )
            resume( nTaskID );

        Task task = getTask( nTaskID );
        // Also throws if the task was removed in the meantime, since each worker removes its own
        // task when it finishes.
        if( task == null )
            throw new InvalidParameterException( "CleanMaster.Engine.cancel the task is not exist" );

        try
        {
            task.lrState.lock();
            AppMain.getInstance().getStat().counter( "Engine.Cancel." + task.param.method.toString() );
            task.state.set( 3 );
        }
        finally
        {
            task.lrState.unlock();
        }

        callbackEnd( task, true );
    }

    public int execute( final Param param )
    {
        // A null param is rejected before any task is allocated.
        if( param == null )
            throw new NullPointerException( "CleanMaster.Engine.execute param is null" );

        int nTaskID;
        if( param.method == Cmn.METHOD.SCAN )
        {
            Task task = allocTask();
            nTaskID = task.nTaskID;
            try
            {
                // The write lock is held until the thread has been added, and the thread takes the
                // same lock to remove itself, so the removal can never run before the add.
                m_rwThds.writeLock().lock();

                ThreadEx thd = new ThreadEx( "ScanThread" )
                {
                    @Override
                    public void run()
                    {
                        // param and res are assigned on the worker thread, so until it runs they
                        // are still unset on a task already returned by getTask.
                        task.param  = param;
                        task.res    = new ScanResult();

                        executeScan( task );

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

                        Log.d( "CleanMaster.Workflow", "ScanThreadComplete!" );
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
        else if( param.method == Cmn.METHOD.CLEAN )
        {
            Task task = allocTask();
            nTaskID = task.nTaskID;

            try
            {
                m_rwThds.writeLock().lock();

                ThreadEx thd = new ThreadEx( "CleanThread" )
                {
                    @Override
                    public void run()
                    {
                        task.param = param;
                        task.res = new CleanResult();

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
            // An unknown method returns -1 without allocating a task.
            return -1;
        }

        return nTaskID;
    }

    public boolean getDebugMode()
    {
        return m_bDebugMode;
    }
}
