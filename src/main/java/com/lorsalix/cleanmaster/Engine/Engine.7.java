package com.lorsalix.cleanmaster.Engine;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.Setting;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Engine {

    /**
     * Per-task record. lrState guards changes to state, and semState starts with no permits. The
     * private constructor keeps creation inside Engine.
     */
    static class Task{
        public int                      nTaskID;
        public Param                    param;
        public AtomicInteger            state   = new AtomicInteger(0);
        public Lock                     lrState = new ReentrantLock();
        public Semaphore                semState= new Semaphore(0);
        public Result                   res;

        public TaskInfo                 tinfo   = new TaskInfo();
        public Engine                   eg;

        private Task() {}
    }

    public static class History {
        /**
         * Holds at most one node per garbage type, and only for types with both a stored count and
         * a stored size.
         */
        public TreeMap<Cmn.GARBAGE_TYPE, CleanResult.Node> nodes = new TreeMap<>();
    }

    private ReadWriteLock                   m_rwThds    = new ReentrantReadWriteLock();
    private TreeSet<ThreadEx>               m_thds      = new TreeSet<>();

    private ReadWriteLock                   m_rwHistory = new ReentrantReadWriteLock();
    private History                         m_history   = new History();

    private GlobalStat                      m_stat      = new GlobalStat();
    private boolean                         m_bInitialized;

    public Param getParam(int nTaskID){
        // Negative ids are rejected before the lookup. An id with no task also throws instead of
        // returning null.
        if( nTaskID < 0 )
            throw new InvalidParameterException("CleanMaster.Engine.getParam nTaskID is below zero");

        Task t = getTask(nTaskID);
        if( t == null )
            throw new InvalidParameterException("CleanMaster.Engine.getParam the task is not exist");

        return t.param;
    }

    public GlobalStat getStat(){ return m_stat; }

    public int getTaskState(int nTaskID){
        if( nTaskID < 0 )
            throw new InvalidParameterException("CleanMaster.Engine.getTaskState nTaskID is below zero");

        Task t = getTask(nTaskID);
        if( t == null )
            throw new InvalidParameterException("CleanMaster.Engine.getTaskState the task is not exist");

        try{
            // The state is read under the same lock that pause holds while writing it.
            t.lrState.lock();
            return t.state.get();
        }finally {
            t.lrState.unlock();
        }
    }

    public boolean hasTaskRunning(){
        boolean bRet = true;

        try {
            m_rwThds.readLock().lock();
            // The engine counts as running while at least one thread is registered in m_thds.
            bRet = !m_thds.isEmpty();
        }finally {
            m_rwThds.readLock().unlock();
        }

        return bRet;
    }

    public void initialize() throws IOException {

        // initialize may run only once. A second call throws even if the first one succeeded.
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

            // A plain file at APP_PATH is removed to make room for the folder. If the delete
            // fails, it is only logged, and the mkdirs below then fails and throws.
            if (!f.delete()) {
                Log.e("CleanMaster.Exception", "Can't delete the same name file about APP_PATH");
            }

            // 创建文件夹出错，抛出无法创建db文件夹异常
            if( !f.mkdirs() )
                throw new IOException("CleanMaster.Engine.initialize can't create db path");
        }

        // m_bInitialized is set only after the folder exists and the history has loaded, so an
        // IOException above leaves the engine uninitialized and initialize can be called again.
        loadHistory();

        m_bInitialized = true;
    }

    public boolean isInitialized(){
        return m_bInitialized;
    }

    public boolean isStartupted() {
        return m_bStartuped;
    }

    public History getHistory()
    {
        // This returns the shared History instance itself, and loadHistory clears and refills its
        // map under m_rwHistory.
        return m_history;
    }

    public void loadHistory() {
        try {
            m_rwHistory.writeLock().lock();
            // The map is cleared first, so each call replaces the history instead of merging into
            // it.
            m_history.nodes.clear();

            Cmn.GARBAGE_TYPE[] gts = {Cmn.GARBAGE_TYPE.NOTGARBAGE, Cmn.GARBAGE_TYPE.AD, Cmn.GARBAGE_TYPE.CACHE,
                    Cmn.GARBAGE_TYPE.INSTALLED_APK, Cmn.GARBAGE_TYPE.NOTINSTALLED_APK, Cmn.GARBAGE_TYPE.UNINSTALL_REMAIN,
                    Cmn.GARBAGE_TYPE.PICTURE, Cmn.GARBAGE_TYPE.PICTURE_PHOTO, Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT,
                    Cmn.GARBAGE_TYPE.VIDEO, Cmn.GARBAGE_TYPE.MUSIC, Cmn.GARBAGE_TYPE.GIF,
                    Cmn.GARBAGE_TYPE.COMPRESSED, Cmn.GARBAGE_TYPE.DOCUMENT, Cmn.GARBAGE_TYPE.BIGFILE,
                    Cmn.GARBAGE_TYPE.APPCACHE, Cmn.GARBAGE_TYPE.THUMBNAIL};

            for (Cmn.GARBAGE_TYPE gt : gts) {
                // -1 marks a missing setting. A node is added only when both count and size are
                // stored, so a type with only one of the two is skipped.
                long lCount = -1;
                long lSize = -1;

                // The key is the prefix plus the type name, for example
                // "Engine.History.Clean.Count.CACHE". Types left out of gts are never loaded.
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

    private ReadWriteLock                   m_rwSupport = new ReentrantReadWriteLock();
    private Support                         m_support   = new Support();
    private boolean                         m_bStartuped;

    public boolean isCriticalApp(String strPackageName){
        // A null or empty name returns false without taking the lock.
        if( strPackageName == null || strPackageName.isEmpty() )
            return false;

        try {
            m_rwSupport.readLock().lock();
            // The key is lowercased to match the lowercased keys stored by loadSupportFromBinary.
            if (m_support.criticalapps.containsKey(strPackageName.toLowerCase()))
                return true;
        }finally {
            m_rwSupport.readLock().unlock();
        }

        return false;
    }

    public boolean loadSupportFromBinary(){
        // 解密文件
        File f;

        f = new File(Cmn.SUPPORTBINARY_NAME);
        // A missing file has length 0, so it also takes this branch; its delete then fails and is
        // logged too.
        if( f.length() < 556032 ){
            Log.e("CleanMaster.Exception", "The support binary file is too small, maybe broken!");
            if( !f.delete() ){
                Log.e("CleanMaster.Exception", "Delete broken binary file failed!");
            }
            return false;
        }

        try {
            // The file is decrypted into a sibling ".temp" file. A failure here is only logged; if
            // no temp file exists, opening it below throws FileNotFoundException and the method
            // returns false without logging.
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
            // Reads go through a 1 MiB buffer, 1048576 bytes.
            bis = new BufferedInputStream(is, 1048576);
            dis = new DataInputStream(bis);

            // Sections must be read in exactly this order because the binary has no section tags.
            // The value read first and the major version must both match, or the method returns
            // false.
            if( dis.readInt() != 0x73 ){
                return false;
            }

            //读数据
            int nMajorVersion   = dis.readInt();
            int nCount;

            if( nMajorVersion != 7 )
                return false;

            {
                // 广告信息转入内存
                nCount = dis.readInt();
                // Each section starts with its own count. A count of 0 reads nothing and leaves
                // that map or list as it was.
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

                    // Whites are read after every section that calls pushToGarbagePathList, so
                    // this removal can undo those earlier pushes. Reading whites earlier would
                    // leave white-listed paths among the garbage paths.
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
                for(int i = 0; i < nCount; i++){
                    Support.CriticalAppInfo app   = new Support.CriticalAppInfo();

                    // Package names are stored in lower case, and isCriticalApp lowercases its
                    // argument, so lookups ignore case.
                    app.strPackageName  = Cmn.streamReadStringUtf8(dis).toLowerCase();
                    app.strAppName      = Cmn.streamReadStringUtf8(dis);
                    app.strMachineName  = Cmn.streamReadStringUtf8(dis);

                    m_support.criticalapps.put(app.strPackageName, app);
                }

                // The three ratios are the last values in the file.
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

            // This runs in finally, so the decrypted copy is removed after every outcome,
            // including the early returns on a header or version mismatch.
            bDeleteTempFileResult = new File(Cmn.SUPPORTBINARY_NAME + ".temp").delete();
            if( !bDeleteTempFileResult ){
                Log.e("CleanMaster.Exception", "Can't delete uncrypted temp binary support file");
            }
        }

        return true;
    }

    public void pause(int nTaskID){
        if( nTaskID < 0 )
            throw new InvalidParameterException("CleanMaster.Engine.pause nTaskID is below zero");

        Task t = getTask(nTaskID);
        if( t == null )
            throw new InvalidParameterException("CleanMaster.Engine.pause the task is not exist");

        try{
            t.lrState.lock();
            // Pauses are counted per method, under keys such as "Engine.Pause." plus the method
            // name.
            AppMain.getInstance().getStat().counter("Engine.Pause." + t.param.method.toString());
            // The state is written under lrState, so getTaskState never reads it while it is being
            // changed. The callback runs only after the lock is released.
            t.state.set(2);
        }finally {
            t.lrState.unlock();
        }

        callbackPause(t);
    }

}
