/*
 * Application subclass that builds the app's modules and drives its startup. The constructor
 * creates the engine, prepares the app directory, sets debug mode flags from marker files and
 * constructs the setting, thumbnail, stat and logic modules; it also publishes itself through
 * getInstance, which Setting.initialize relies on to reach the context. onCreate then brings the
 * modules up in a fixed order. Setting comes first because later steps read stored values. It
 * records startup and device counters, starts the engine and logic, and applies the language. It
 * then loads ad parameters from settings, with a background refresh from a remote config, and
 * guards ad SDK initialization with crash and failure counts kept in Setting. onTerminate releases
 * the modules again.
 */
package com.lorsalix.cleanmaster;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.cleanmaster.AppMgr.AppMgr;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Engine;
import com.lorsalix.cleanmaster.Engine.Extern.CrashHandler;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.Logic.Logic;
import com.lorsalix.cleanmaster.Stat.Stat;
import com.lorsalix.cleanmaster.ThumbnailMgr.ThumbnailMgr;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfoHelper;
import com.lorsalix.cleanmaster.adx.AdxSDK;
import com.lorsalix.cleanmaster.adx.GDTSDK;
import com.lorsalix.cleanmaster.umeng.UmengStat;
import com.helloadx.core.HelloAdx;
import com.helloadx.kit.AdxPreferences;
import com.helloadx.kit.SystemEx;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

public class AppMain extends Application
{
    public  static  boolean             m_isUmengInit       = false;
    /**
     * Set in the constructor, so getInstance returns null until the framework has constructed this
     * Application.
     */
    private static  AppMain             s_appmain;

    /**
     * Created in the constructor with this Application as argument. onCreate calls setDebugMode,
     * initialize, startup and prepare in that order, and onTerminate calls shutdown before
     * release.
     */
    private Engine                      m_eg;
    /**
     * Null until onCreate runs. It is then either loaded through Cmn.loadDeviceID, or generated
     * and saved when loading returns null or throws.
     */
    private UUID                        m_DeviceID;
    /**
     * Captured in the constructor, so the App.Startup.Time ranger in onCreate measures
     * construction as well as module setup.
     */
    private long                        m_lAppStartTime;
    private Setting                     m_setting;
    private ThumbnailMgr                m_thumbmgr;
    private Stat                        m_stat;
    private Logic                       m_logic;
    /**
     * True only when the ad SDK initialize call returned true during this onCreate. It stays false
     * when the crash guard skips initialization or when an exception interrupts the ad setup
     * block.
     */
    public  boolean                     isAdxSdkOk          = false;
    private CrashHandler                m_CrashHandler      = new CrashHandler();

    /**
     * Runs before onCreate: modules are only constructed here, and their initialize or startup
     * calls come later in onCreate.
     */
    public AppMain()
    {
        // 创建程序自身所必须的目录
        m_eg = new Engine(this);
        m_lAppStartTime = System.currentTimeMillis();

        // Any failure to get a directory at APP_PATH is only logged, and startup continues without
        // it.
        boolean isDirCreated = true;
        File fileDir = new File(Cmn.APP_PATH);
        if(!fileDir.exists()){
            if(!fileDir.mkdirs()){
                isDirCreated = false;
            }
        }else if(!fileDir.isDirectory()) {
            // A regular file occupying APP_PATH is deleted so the directory can be created in its
            // place. mkdirs is still attempted when delete fails, so both results are checked
            // together.
            boolean isDeleted = fileDir.delete();
            if(!fileDir.mkdirs() || !isDeleted){
                isDirCreated = false;
            }
        }
        if(!isDirCreated) {
            Log.e("CleanMaster.Exception", "Create AppPath failed!");
        }

        // Published before the modules below are constructed, so any constructor that calls
        // getInstance receives this object instead of null.
        s_appmain = this;

        // Uploading crash dumps runs on its own thread so the constructor does not wait for it.
        new ThreadEx("CrashDumpUploadThread")
        {
            @Override
            public void run()
            {
                CrashHandler.uploadAllCrashDumpToOSS();
            }
        }.start();

        // 调试模式检查
        File pathTmp        =  new File(Cmn.APP_PATH + "debug");
        // Each marker file under APP_PATH turns a static mode flag on by its presence alone; its
        // contents are never read, and a missing file leaves the flag unchanged.
        if(pathTmp.exists()) {
            Cmn.DEBUG_MODE = true;
        }

        pathTmp        =  new File(Cmn.APP_PATH + "newfeature");
        if(pathTmp.exists()) {
            Cmn.NEWFEATURE_MODE = true;
        }

        pathTmp         =  new File(Cmn.APP_PATH + "develop");
        if(pathTmp.exists()) {
            Cmn.DEVELOP_MODE = true;
        }

        // 创建功能模块
        m_setting       = new Setting();
        m_thumbmgr      = new ThumbnailMgr(this, Cmn.THUMBDB_NAME);
        m_stat          = new Stat(Cmn.STATDB_NAME);
        m_logic         = new Logic();


        // 加密工具文件
        try {
            // Any exception from the encoding or the crypt call is logged, and construction
            // continues.
            Cmn.toolFileCrypt(Cmn.TOOLCRYPTFILE_NAME, "Hello World!".getBytes("UTF-8"));
        }
        catch(Exception ept) {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(ept));
        }

    }

    /**
     * Returns the most recently constructed AppMain, or null before construction.
     */
    public static AppMain getInstance()
    {
        return s_appmain;
    }

    /**
     * Called last in onCreate, after the crash reporter has been initialized.
     */
    private void initLeakcanary() {
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);
    }

    /**
     * Hashes the ad SDK package file with MD5 and compares the hash with the one stored under
     * pkgmd5. On a change, it returns a map with one Update entry and stores the new hash;
     * otherwise the map is empty. onCreate adds model and version keys to this map before sending
     * events.
     */
    public TreeMap<String, String> getAdxUpdateInfo() {
        TreeMap<String, String> treeMap = new TreeMap<>();
        // 检测 Adx SDK 的更新
        String lastPkgMd5       = AdxPreferences.getInstance(AppMain.this).getString("pkgmd5", "");
        String pkgMd5           = null;
        String pkgPath          = SystemEx.userdir(AppMain.this);
        pkgPath += "/helloadxvm.pkg";
        File pkgFile = new File(pkgPath);
        byte[] bufPkg = null;
        // A missing file leaves bufPkg null, so no digest is made and pkgMd5 becomes empty. On a
        // first run without the file, the stored default is also empty, so no update is reported.
        if (pkgFile.exists()) {
            try {
                // The whole file is held in memory, sized by its length cast to int.
                bufPkg      = new byte[(int) pkgFile.length()];
                RandomAccessFile reader = new RandomAccessFile(pkgFile, "r");
                reader.read(bufPkg);
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] pkgDigest = null;
        try {
            if(bufPkg!=null) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                pkgDigest = md5.digest(bufPkg);
            } else {
                pkgDigest = null;
            }
        } catch (Exception e) {
            pkgDigest = null;
        }
        StringBuffer pkgMD5Buf  = new StringBuffer();
        if(pkgDigest!=null) {
            for (int i = 0; i < pkgDigest.length; i++) {
                // Masking turns the signed byte into 0..255, and a leading zero keeps every byte
                // at two hex digits. For example, byte -1 gives 255 and "ff", and byte 10 gives
                // "a", padded to "0a". The 16-byte digest becomes 32 uppercase characters.
                int ch      = 0x000000FF & pkgDigest[i];
                String str  = Integer.toHexString(ch);
                if (str != null && str.length() < 2) {
                    pkgMD5Buf.append(0);
                }
                pkgMD5Buf.append(str);
            }
        }
        pkgMd5 = pkgMD5Buf.toString().toUpperCase();
        boolean bUpdate = !(lastPkgMd5.equals(pkgMd5));

        if (bUpdate) {
            treeMap.put("Update", String.format("update: %b, lastmd5: %s, currentmd5: %s", bUpdate, lastPkgMd5, pkgMd5));
            // The new hash is stored only when it differs, so each package change is reported
            // once.
            AdxPreferences.getInstance(AppMain.this).putString("pkgmd5", pkgMd5);
        }

        return treeMap;
    }

    public long getAppStartTime()
    {
        return m_lAppStartTime;
    }

    public UUID getDeviceID()
    {
        return m_DeviceID;
    }

    public Engine getEngine()
    {
        return m_eg;
    }

    public Logic getLogic()
    {
        return m_logic;
    }

    public Setting getSetting()
    {
        return m_setting;
    }

    public Stat getStat()
    {
        return m_stat;
    }

    public ThumbnailMgr getThumbMgr()
    {
        return m_thumbmgr;
    }

    /**
     * Order matters. Setting.initialize must precede every setting read or write, including the
     * startup counter and updateLanguage. Stat.initialize must precede the first counter call, and
     * the engine must be prepared before logic starts.
     */
    @Override
    public void onCreate()
    {
        // 在后台线程获取root权限
        ThreadEx thread = new ThreadEx("GetRootAccessRightThread") {
            @Override
            public void run()
            {
                AppMgr.getRootAccessRight();
            }
        };
        thread.start();

        // 初始化Setting模块
        m_setting.initialize();
        // Counts process starts; for example, a stored 4 becomes 5.
        m_setting.setInt("App.Startup.Times", m_setting.getInt("App.Startup.Times", 0) + 1);
        try
        {
            // The stored channel is used when present. On the first run (-1) it is read from the
            // manifest meta-data DISTRIBUTE_CHANNEL, with -1 mapped to 0, then saved so later
            // starts skip the package manager. Any exception, for example absent meta-data, leaves
            // -1 unsaved, and the lookup repeats next start.
            Cmn.DISTRIBUTE_CHANNEL  = m_setting.getInt("App.DistributeChannel", -1);
            if (Cmn.DISTRIBUTE_CHANNEL == -1) {
                ApplicationInfo info = this.getPackageManager().getApplicationInfo(this.getApplicationInfo().packageName, PackageManager.GET_META_DATA);
                Cmn.DISTRIBUTE_CHANNEL = info.metaData.getInt("DISTRIBUTE_CHANNEL");
                if (Cmn.DISTRIBUTE_CHANNEL == -1) {
                    Cmn.DISTRIBUTE_CHANNEL = 0;
                }
                m_setting.setInt("App.DistributeChannel", Cmn.DISTRIBUTE_CHANNEL);
            }
        }
        catch(Exception ept)
        {
        }


        // 初始化统计模块
        class StatNode
        {
            public String strName;
            public long   lTime;

            public StatNode(String strName_, long lTime_) { strName=strName_; lTime=lTime_; }
        }
        m_stat.initialize();
        m_stat.setCallBack(new Stat.CallBack() {
            private LinkedList<StatNode> m_nodes = new LinkedList<>();
            @Override
            public void onStat(Stat sender, int dno, final String key, String instanceKey, long count, final long ranger) {
            }
        });
        // First counter, recorded right after Stat.initialize.
        m_stat.counter("App.Startup");

        // 统计用户信息
        try
        {
            // The loaded id is round-tripped through its string form, and in debug mode a mismatch
            // is logged. Any exception clears the id so that a new one is generated below.
            UUID uuid = Cmn.loadDeviceID();
            if (uuid != null)
            {
                m_DeviceID = UUID.fromString(uuid.toString());
                if (Cmn.DEBUG_MODE && m_DeviceID.compareTo(uuid) != 0)
                    Log.e("CleanMaster.Exception", "UUID fromString and toString not match!");
            }
        }
        catch(Exception ept)
        {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(ept));
            m_DeviceID = null;
        }

        // With no usable id, a random one is generated and saved, and counters are recorded under
        // Device.New. A known id records the same set under Device.Join. Each hardware value is
        // embedded in the key itself, for example Device.New.CPU.Cores.8.
        if (m_DeviceID == null)
        {
            m_DeviceID = UUID.randomUUID();
            Cmn.saveDeviceID(m_DeviceID);
            m_stat.counter("Device.New", m_DeviceID.toString());
            m_stat.counter("Device.New"+".CPU.Name."+ DeviceInfoHelper.getCpuManufacturer()[0]);
            m_stat.counter("Device.New"+".CPU.Cores."+DeviceInfoHelper.getCpuCoresNum());
            m_stat.counter("Device.New"+".CPU.CoreFreq."+DeviceInfoHelper.getMaxCpuFreq());
            m_stat.counter("Device.New"+".MaxStorageSizeGB."+DeviceInfoHelper.getIntegralTransformedStorageSize(DeviceInfoHelper.getSDCardStorage()[0]));
            // Current size uses element 0 minus element 1 of getSDCardStorage, with each call made
            // afresh.
            m_stat.counter("Device.New"+".CurrentStorageSizeGB."+DeviceInfoHelper.getIntegralTransformedStorageSize(DeviceInfoHelper.getSDCardStorage()[0]-DeviceInfoHelper.getSDCardStorage()[1]));
            m_stat.counter("Device.New"+".Manufactor."+DeviceInfoHelper.getManufactor());
            m_stat.counter("Device.New"+".DeviceName."+DeviceInfoHelper.getDeviceName());
            m_stat.counter("Device.New"+".OSVersion."+DeviceInfoHelper.getAndroidVersion());
            // Version key is App.New or App.Join followed by .Version. and Cmn.VERSION.
            m_stat.counter("App.New"+".Version."+String.valueOf(Cmn.VERSION));
        }
        else
        {
            m_stat.counter("Device.Join", m_DeviceID.toString());
            m_stat.counter("Device.Join"+".CPU.Name."+DeviceInfoHelper.getCpuManufacturer()[0]);
            m_stat.counter("Device.Join"+".CPU.Cores."+DeviceInfoHelper.getCpuCoresNum());
            m_stat.counter("Device.Join"+".CPU.CoreFreq."+DeviceInfoHelper.getMaxCpuFreq());
            m_stat.counter("Device.Join"+".MaxStorageSizeGB."+DeviceInfoHelper.getIntegralTransformedStorageSize(DeviceInfoHelper.getSDCardStorage()[0]));
            m_stat.counter("Device.Join"+".CurrentStorageSizeGB."+DeviceInfoHelper.getIntegralTransformedStorageSize(DeviceInfoHelper.getSDCardStorage()[0]-DeviceInfoHelper.getSDCardStorage()[1]));
            m_stat.counter("Device.Join"+".Manufactor."+DeviceInfoHelper.getManufactor());
            m_stat.counter("Device.Join"+".DeviceName."+DeviceInfoHelper.getDeviceName());
            m_stat.counter("Device.Join"+".OSVersion."+DeviceInfoHelper.getAndroidVersion());
            m_stat.counter("App.Join" + ".Version." + String.valueOf(Cmn.VERSION));
        }

        // 初始化引擎
        try {
            // An exception in any of these four calls is logged and skips the remaining ones, but
            // onCreate still continues to logic startup.
            m_eg.setDebugMode(Cmn.DEBUG_MODE);
            m_eg.initialize();
            m_eg.startup();
            m_eg.prepare(false, false, false, false);
        }
        catch(Exception ept) {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(ept));
        }

        // 初始化逻辑模块
        m_logic.startup();

        // 更新语言
        updateLanguage();

        // super.onCreate runs only after module setup. The startup ranger then records the time
        // since construction, for example 1200 ms if the constructor ran 1.2 s earlier.
        super.onCreate();
        m_stat.ranger("App.Startup.Time", System.currentTimeMillis() - m_lAppStartTime);

        // 初始化友盟sdk
        try {
            // Only NameNotFoundException is caught here.
            UmengStat.initUmeng(this);
        }
        catch(PackageManager.NameNotFoundException excpt)
        {
            excpt.printStackTrace();
        }

        // Model and Android version code appear in both the local stat keys and the analytics
        // event maps below.
        String model            = DeviceInfoHelper.getDeviceName();
        int    versionCode      = DeviceInfoHelper.getAndroidVersionCode();
        try
        {
            // Ad parameters come from values saved by an earlier config fetch, or else from
            // built-in defaults. For example, the screen interval defaults to 5 * 60000 = 300000
            // ms and the banner interval to 120000 ms.
            Cmn.AD_min_interval_screen      = m_setting.getLong("AD_min_interval_screen",  5 * 60000);
            Cmn.AD_min_interval_banner      = m_setting.getLong("AD_min_interval_banner",  2 * 60000);
            AdxSDK.max_invalid_times        = m_setting.getInt("adx_max_invalid_times",       2);
            AdxSDK.time_out_mills           = m_setting.getLong("adx_time_out_mills",        1000);
            AdxSDK.weight                   = m_setting.getInt("adx_weight",                  0);
            AdxSDK.APP_KEY                  = m_setting.getString("AD_adx_APP_KEY",            "YOUR_ADX_APP_KEY");
            AdxSDK.ADID_OPEN                = m_setting.getString("AD_adx_APP_SEAT_SCREEN",    "YOUR_ADX_SCREEN_AD_UNIT_ID");
            AdxSDK.ADID_BANNER              = m_setting.getString("AD_adx_APP_SEAT_BANNER",    "YOUR_ADX_BANNER_AD_UNIT_ID");
            GDTSDK.max_invalid_times        = m_setting.getInt("gdt_max_invalid_times",      20);
            GDTSDK.time_out_mills           = m_setting.getLong("gdt_time_out_mills",        1000);
            GDTSDK.weight                   = m_setting.getInt("gdt_weight",                  3);
            GDTSDK.APP_KEY                  = m_setting.getString("AD_gdt_APP_KEY",           "YOUR_GDT_APP_ID");
            GDTSDK.ADID_OPEN                = m_setting.getString("AD_gdt_APP_SEAT_SCREEN",   "YOUR_GDT_SCREEN_AD_UNIT_ID");
            GDTSDK.ADID_BANNER              = m_setting.getString("AD_gdt_APP_SEAT_BANNER",   "YOUR_GDT_BANNER_AD_UNIT_ID");

            // Fetches the remote ad config on a background thread that onCreate does not wait for.
            // An empty response leaves the current values. Fields are assigned one by one, so a
            // parse error keeps the ones set before it. Every applied value is also saved, which
            // makes it the starting value on the next start.
            Thread adcheckThread            = new Thread("checkAdServer") {
                @Override
                public void run()
                {
                    super.run();
                    String strConfig         = Cmn.adConfigCheck();
                    if (TextUtils.isEmpty(strConfig))
                        return;
                    try {
                        JSONObject json         = JSON.parseObject(strConfig);
                        JSONObject jsonScr      = json.getJSONObject("ad_screen");
                        JSONObject jsonBan      = json.getJSONObject("ad_banner");
                        JSONObject jsonAdxCfg   = json.getJSONObject("ad_plat_config").getJSONObject("adx_sdk");
                        JSONObject jsonGdtCfg   = json.getJSONObject("ad_plat_config").getJSONObject("gdt_sdk");

                        Cmn.AD_min_interval_screen = jsonScr.getLong("min_interval");
                        Cmn.AD_min_interval_banner = jsonBan.getLong("min_interval");
                        m_setting.setLong("AD_min_interval_screen", Cmn.AD_min_interval_screen);
                        m_setting.setLong("AD_min_interval_banner", Cmn.AD_min_interval_banner);

                        // Index 0 of each ad_list is read as the adx entry and index 1 as the gdt
                        // entry. Each app_key is taken from the screen list only.
                        AdxSDK.APP_KEY                  = jsonScr.getJSONArray("ad_list").getJSONObject(0).getString("app_key");
                        AdxSDK.ADID_OPEN                = jsonScr.getJSONArray("ad_list").getJSONObject(0).getString("ad_unit_id");
                        AdxSDK.ADID_BANNER              = jsonBan.getJSONArray("ad_list").getJSONObject(0).getString("ad_unit_id");
                        AdxSDK.time_out_mills           = jsonAdxCfg.getLong("time_out_mills");
                        AdxSDK.max_invalid_times        = jsonAdxCfg.getInteger("max_invalid_times");
                        AdxSDK.weight                   = jsonAdxCfg.getInteger("weight");
                        m_setting.setString("AD_adx_APP_KEY",           AdxSDK.APP_KEY);
                        m_setting.setString("AD_adx_APP_SEAT_SCREEN",   AdxSDK.ADID_OPEN);
                        m_setting.setString("AD_adx_APP_SEAT_BANNER",   AdxSDK.ADID_BANNER);
                        m_setting.setLong("adx_time_out_mills",         AdxSDK.time_out_mills);
                        m_setting.setInt("adx_max_invalid_times",       AdxSDK.max_invalid_times);
                        m_setting.setInt("adx_weight",                  AdxSDK.weight);

                        GDTSDK.APP_KEY                  = jsonScr.getJSONArray("ad_list").getJSONObject(1).getString("app_key");
                        GDTSDK.ADID_OPEN                = jsonScr.getJSONArray("ad_list").getJSONObject(1).getString("ad_unit_id");
                        GDTSDK.ADID_BANNER              = jsonBan.getJSONArray("ad_list").getJSONObject(1).getString("ad_unit_id");
                        GDTSDK.time_out_mills           = jsonGdtCfg.getLong("time_out_mills");
                        GDTSDK.max_invalid_times        = jsonGdtCfg.getInteger("max_invalid_times");
                        GDTSDK.weight                   = jsonGdtCfg.getInteger("weight");
                        m_setting.setString("AD_gdt_APP_KEY",         GDTSDK.APP_KEY);
                        m_setting.setString("AD_gdt_APP_SEAT_SCREEN", GDTSDK.ADID_OPEN);
                        m_setting.setString("AD_gdt_APP_SEAT_BANNER", GDTSDK.ADID_BANNER);
                        m_setting.setLong("gdt_time_out_mills",       GDTSDK.time_out_mills);
                        m_setting.setInt("gdt_max_invalid_times",     GDTSDK.max_invalid_times);
                        m_setting.setInt("gdt_weight",                GDTSDK.weight);
                    }
                    catch(Exception expt) {

                    }
                }
            };
            adcheckThread.start();

            // 收集 adx 表现数据
            // 更新友盟参数集合
            TreeMap<String, String> mapUmeng = getAdxUpdateInfo();
            mapUmeng.put(AdxSDK.AdxUmengKey.Model.name,       model);
            mapUmeng.put(AdxSDK.AdxUmengKey.VersionCode.name, String.valueOf(versionCode));


            /*
             *  初始化 Adx 检查崩溃容错
             *          adx_may_crash_times         可能的崩溃次数
             *          adx_real_crash_times        实际确实的崩溃次数
             *          adx_init_fail_times         初始化失败次数
             */
            isAdxSdkOk = false;
            // Crash guard: before SDK init, adx_may_crash_times is set to real+1, and it is
            // restored once init returns. If the process dies inside init, the stored count stays
            // one higher, so the next start sees real != may, raises real to match and records a
            // crash. For example, with real=0 and may=0, may is set to 1, the process crashes, and
            // the next start sets real=1.
            int nRealCrashTimes                 = m_setting.getInt("adx_real_crash_times", 0);
            int nMayCrashTimes                  = m_setting.getInt("adx_may_crash_times",  0);
            if (nRealCrashTimes != nMayCrashTimes) {
                m_setting.setInt("adx_real_crash_times", nMayCrashTimes);
                nRealCrashTimes = nMayCrashTimes;
                // 更新统计
                m_stat.counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.Crash, new String[]{model, String.valueOf(versionCode)}));
                // 更新友盟统计
                UmengStat.onEvent(this, AdxSDK.getStatKey(AdxSDK.AdxStatType.Crash, (String[]) null), mapUmeng);
            }
            int nInitErrorTimes                 = m_setting.getInt("adx_init_fail_times", 0);
            // Init is attempted only while crashes plus init failures stay below
            // max_invalid_times. With a limit of 2, one crash and one failure stop further
            // attempts. Clearing adx_stat_invalid_ever lets the Invalid event be sent again once
            // the limit is reached.
            if ((nRealCrashTimes + nInitErrorTimes) < AdxSDK.max_invalid_times) {
                m_setting.setInt("adx_may_crash_times", nRealCrashTimes+1);
                m_setting.setBoolean("adx_stat_invalid_ever", false);

                // 标记可能的崩溃，并且初始化SDK
                isAdxSdkOk = HelloAdx.initialize(this, AdxSDK.APP_KEY);

                // A false return counts as an init failure, stored apart from the crash counts.
                if(!isAdxSdkOk) {
                    // 更新初始化异常保存次数
                    m_setting.setInt("adx_init_fail_times", nInitErrorTimes+1);
                    // 更新统计
                    m_stat.counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.Fail, new String[]{model, String.valueOf(versionCode)}));
                    // 更新友盟统计
                    UmengStat.onEvent(this, AdxSDK.getStatKey(AdxSDK.AdxStatType.Fail, (String[]) null), mapUmeng);
                }
                // 恢复可能的崩溃记录次数
                m_setting.setInt("adx_may_crash_times", nMayCrashTimes);
                if(isAdxSdkOk) {
                    // 更新统计
                    m_stat.counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.Success, new String[]{model, String.valueOf(versionCode)}));
                    // 更新友盟统计
                    UmengStat.onEvent(this, AdxSDK.getStatKey(AdxSDK.AdxStatType.Success, (String[]) null), mapUmeng);
                }

            } else if (!m_setting.getBoolean("adx_stat_invalid_ever", false)) {
                m_setting.setBoolean("adx_stat_invalid_ever", true);
                // 更新统计
                m_stat.counter(AdxSDK.getStatKey(AdxSDK.AdxStatType.Invalid, new String[]{model, String.valueOf(versionCode)}));
                // 更新友盟统计
                UmengStat.onEvent(this, AdxSDK.getStatKey(AdxSDK.AdxStatType.Invalid, (String[]) null), AdxSDK.getUmengVMap(
                        new Pair<String, String>(AdxSDK.AdxUmengKey.Model.name, model),
                        new Pair<String, String>(AdxSDK.AdxUmengKey.VersionCode.name, String.valueOf(versionCode))));
            }
        }
        catch(Exception ept) {

        }

        //腾讯bugly，用于捕获崩溃
        CrashReport.initCrashReport(getApplicationContext());

        //增加Leakcanary用于捕获内存泄漏
        initLeakcanary();
    }

    /**
     * Releases logic first, then the engine, then stat and setting. App.Shutdown is counted before
     * stat is released, and Setting goes last. The platform does not call onTerminate on
     * production devices.
     */
    @Override
    public void onTerminate()
    {
        super.onTerminate();

        m_logic.shutdown();

        m_eg.shutdown(true);
        m_eg.release();
        m_stat.counter("App.Shutdown");
        m_stat.release();
        m_setting.release();

        HelloAdx.release();
    }

    /**
     * "system" follows the device locale; device languages other than en and zh get the device
     * locale itself. This needs Setting to be initialized first.
     */
    public void updateLanguage()
    {
        // A missing key reads as "system" and is written back, so the first run stores "system"
        // explicitly.
        String lang                 = Setting.getInstance().getString("Language", "system");
        Resources resources         = getResources();
        Configuration configuration = resources.getConfiguration();

        if (lang.equals("system"))
        {
            lang = Locale.getDefault().getLanguage();
            Setting.getInstance().setString("Language", "system");
        }

        // "en" and "zh" map to fixed locales regardless of region; for example, "zh" gives zh_CN
        // even when the device default is zh_TW.
        if (lang.equals("en"))
            configuration.locale = Locale .ENGLISH;
        else if (lang.equals("zh"))
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        else
            configuration.locale = Locale.getDefault();

        // Applies the chosen locale to this application's Resources.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
