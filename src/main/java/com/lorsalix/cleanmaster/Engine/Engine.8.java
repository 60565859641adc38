package com.lorsalix.cleanmaster.Engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.R;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Engine
{
    //region FileSystem
    private static class FS
    {
        /**
         * One entry from the sdcard scan, ordered by its path without regard to case.
         */
        public static class FileRecord implements Comparable
        {
            public String strUrl;
            public long lSize;
            public boolean bDir;

            @Override
            public int compareTo(Object o)
            {
                // A null or non-FileRecord argument throws ClassCastException, as the Comparable
                // contract used by TreeSet expects.
                if( o==null || !(o instanceof FileRecord) )
                {
                    throw new ClassCastException("FileRecord clone can't convert parameter src to current class");
                }

                FileRecord record = (FileRecord)o;
                // Comparison ignores case, so the TreeSet treats two paths that differ only in
                // case as one entry. The first one added is kept, and later ones are dropped by
                // add.
                return strUrl.compareToIgnoreCase(record.strUrl);
            }
        }

        /**
         * Written only by the scan thread while it holds m_rwFS for writing.
         */
        public TreeSet<FileRecord> nodes = new TreeSet<>();
        public long lLastUpdateTime;

        /**
         * Only the timestamp is cleared. The nodes already collected stay in the set and are added
         * to by the next scan.
         */
        public void reset()
        {
            lLastUpdateTime = 0;
        }
    }
    //endregion

    //region 环境与框架
    private Context m_ctx;

    // 设备信息
    private ReadWriteLock m_rwDevice = new ReentrantReadWriteLock();
    private Device m_device = new Device();

    // 文件系统缓存
    private ReadWriteLock m_rwFS = new ReentrantReadWriteLock();
    private FS m_fs = new FS();

    // 经常变动的支持文件
    private ReadWriteLock m_rwSupport = new ReentrantReadWriteLock();
    private Support m_support = new Support();

    // 资源缓存
    private ReadWriteLock m_rwResource = new ReentrantReadWriteLock();
    private Resource m_resource = new Resource();
    //endregion 环境与框架

    // 全局数据统计
    private GlobalStat m_stat = new GlobalStat();

    //param   resetSupport    强制重新加载支持包
    //       resetDevice     强制重新加载设备信息
    //       resetFS         强制更新文件系统
    //       bWait           是否阻塞等待准备完成
    public void prepare(final boolean resetSupport,final boolean resetDevice,final boolean resetFS,boolean bWait)
    {
        ThreadEx t = new ThreadEx("PrepareThread")
        {
            @Override
            public void run()
            {
                //region 准备文件系统
                try
                {
                    // The file system scan runs on its own thread, alongside support, device and
                    // resource preparation. It is joined at the end, so this prepare thread, and
                    // any caller waiting with bWait, finishes only after the scan.
                    ThreadEx tRefreshFS = new ThreadEx("FS")
                    {
                        // Depth 0 is the sdcard root. Entries are recorded down to depth 3, and
                        // directories at depth 3 are recorded but not listed. For example,
                        // root/a/b/c is recorded but its children are not.
                        public void collect(File file,int depth)
                        {
                            // 文件记录
                            FS.FileRecord record = new FS.FileRecord();
                            record.strUrl = file.getAbsolutePath();
                            // For a directory this is whatever length the file system reports, not
                            // the total size of its contents.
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
                                // listFiles returns null when the directory cannot be read. In
                                // that case the directory's own record is kept, its subtree is
                                // skipped, and the scan goes on with its siblings.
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
                                // The write lock is held for the whole recursive scan, so FS
                                // readers block until it finishes.
                                m_rwFS.writeLock().lock();
                                if( resetFS )
                                {
                                    m_fs.reset();
                                }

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
                            // The measured time includes waiting for the write lock, not only the
                            // scan itself.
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
                    // Each lock is taken and released in turn and never nested in this thread, and
                    // the FS thread takes only m_rwFS, so the two threads cannot deadlock on these
                    // locks.
                    try
                    {
                        m_rwSupport.writeLock().lock();
                        if( resetSupport )
                        {
                            m_support.reset();
                        }

                        if( m_support.lLastUpdateTime == 0 )
                        {
                            // 数据统计
                            AppMain.getInstance().getStat().counter("Engine.Prepare.Support");

                            // 加载动态支持包
                            m_support.lLastUpdateTime = System.currentTimeMillis();
                            // When the binary cache cannot be loaded, the asset database is
                            // rebuilt and read, then saved as a binary cache at the end so the
                            // next run can take the fast path.
                            if( !loadSupportFromBinary() )
                            {
                                try
                                {
                                    Cmn.copyAssetFileToFS(m_ctx,"support.db",Cmn.SUPPORTDB_NAME);
                                    // Crypt.CryptFile writes into a .temp file. That file then
                                    // replaces support.db, so the database opened below is the
                                    // processed output and not the raw asset copy.
                                    Crypt.CryptFile(Cmn.SUPPORTDB_NAME,Cmn.SUPPORTDB_NAME + ".temp","Hello World!".getBytes("UTF-8"));
                                    File fileNew = new File(Cmn.SUPPORTDB_NAME);
                                    File fileTemp = new File(Cmn.SUPPORTDB_NAME + ".temp");
                                    // The old file is deleted before the rename because
                                    // File.renameTo may fail when the target exists. Both failures
                                    // are only logged, and the open below then fails into its own
                                    // catch.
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

                                try
                                {
                                    SQLiteDatabase sdb = SQLiteDatabase.openDatabase(Cmn.SUPPORTDB_NAME,null,SQLiteDatabase.OPEN_READWRITE);
                                    if( sdb==null || !sdb.isOpen() )
                                    {
                                        throw new IOException("CleanMaster.Engine.prepare can't open database");
                                    }
                                    try
                                    {
                                        // Synchronous OFF skips syncing to disk, which is
                                        // acceptable because this file is deleted once loading
                                        // ends. In SQLite, page_size only takes effect on a
                                        // database that has no pages yet or after VACUUM.
                                        // cache_size is counted in pages.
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
                                                // Text columns are lowercased here so that later
                                                // matching against lowercased paths works without
                                                // regard to case.
                                                node.strDesc = cursor.getString(1).toLowerCase();
                                                Cmn.fillIntegerList(cursor.getString(2).toLowerCase(),node.ownerapps);
                                                // Any nonzero value means the path is a regular
                                                // expression. The map key gets a "REGEXP:" prefix,
                                                // while the garbage path list receives the bare
                                                // pattern.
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
                                                // The white list is read after every table that
                                                // feeds garbagepaths, so an entry can remove a path
                                                // those tables added. Only an exact key match is
                                                // removed, and for regular expression entries the
                                                // key carries the "REGEXP:" prefix. Media folders
                                                // pushed further below are added after this pass, so
                                                // the white list does not remove them.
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
                                                // Setting names are matched exactly, with case, and
                                                // unknown names are ignored. A value that is not a
                                                // number makes Float.valueOf throw, which ends the
                                                // load through the catch below.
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
                                                // Only the package name, which is the map key, is
                                                // lowercased. The display names keep their case.
                                                info.strAppName = cursor.getString(1);
                                                info.strMachineName = cursor.getString(2);
                                                m_support.criticalapps.put(info.strPackageName,info);
                                            }
                                        } catch( Exception oe )
                                        {
                                            Log.e("CleanMaster.Engine","Load database failed!");
                                            Log.e("CleanMaster.Exception",Cmn.getStackTrace(oe));
                                        }
                                        // This is reached even after the catch above has logged a
                                        // failed row. Rows read before the failure stay in
                                        // m_support, and every table after that point stays empty.
                                        // A NULL text column makes toLowerCase throw and so ends
                                        // the load in this way.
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
                                saveSupportToBinary();
                            }

                            // 删除数据库
                            try
                            {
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
                            // Folders that hold images according to the media store are added as
                            // garbage paths. They are filtered by the photo and screenshot
                            // keywords loaded just above, so this must stay after the database
                            // load.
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
                                    // This keeps the folder with its trailing slash. For example,
                                    // "/sdcard/DCIM/Camera/a.jpg" becomes "/sdcard/DCIM/Camera/".
                                    // Folders no longer than SDCARD_PATH_LEN, such as the sdcard
                                    // root itself, are skipped.
                                    path = path.substring(0,index + 1);
                                    if( path.length() <= Cmn.SDCARD_PATH_LEN )
                                    {
                                        continue;
                                    }
                                    // Paths are lowercased before they enter the TreeSet, so the
                                    // sorted order and the startsWith test below both ignore case.
                                    paths.add(path.toLowerCase());
                                }
                                cursor.close();

                                // 依据照片、截屏关键字以及与第一个目录的级联关系过滤路径
                                String parent = "";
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
                                    // A folder survives only if its path contains a photo or
                                    // screenshot keyword. When both keyword lists are empty, every
                                    // path after the first is removed.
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
                                    if( garbagepath.length()>Cmn.SDCARD_PATH_LEN )
                                    {
                                        // The prefix is removed by length alone, so this relies on
                                        // each path having passed the length check above. The
                                        // garbage list gets a path relative to the sdcard.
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
                    // The time covers lock waiting as well as loading. The count goes up on every
                    // call, even when nothing was reloaded.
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

                        if( m_device.lLastUpdateTime == 0 )
                        {
                            // 数据统计
                            AppMain.getInstance().getStat().counter("Engine.Prepare.Device");

                            // 枚举安装APP信息
                            m_device.lLastUpdateTime = System.currentTimeMillis();

                            PackageManager pm = m_ctx.getPackageManager();
                            // GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled
                            // but kept their data.
                            List<PackageInfo> packagesInfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
                            for( PackageInfo packageInfo : packagesInfo )
                            {
                                Device.InstalledAppInfo appinfo = new Device.InstalledAppInfo();
                                // The lowercased package name is the map key, matching the
                                // lowercased names loaded from the support tables.
                                appinfo.strPackageName = packageInfo.packageName.toLowerCase();
                                appinfo.nVersion = packageInfo.versionCode;
                                appinfo.strVersion = packageInfo.versionName;
                                appinfo.icon = packageInfo.applicationInfo.loadIcon(pm);
                                try
                                {
                                    ApplicationInfo applicationInfo = pm.getApplicationInfo(packageInfo.packageName,0);
                                    CharSequence label = pm.getApplicationLabel(applicationInfo);
                                    // applicationInfo.name may itself be null when there is no
                                    // label. A lookup that throws falls back to the localized
                                    // unknown-name string.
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
                        // There is no reset flag for resources, so they are decoded at most once
                        // per Engine instance.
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
                        // If this wait is interrupted, the prepare thread ends while the scan may
                        // still hold the FS write lock.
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
        // Without bWait this returns right away, and readers then rely on the read-write locks to
        // see finished data.
        t.start();
        // 是否阻塞等待由调用者决定
        if( bWait )
        {
            try
            {
                t.join();
            } catch( Exception e )
            {
                Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
            }
        }
    }
}
