package com.lorsalix.cleanmaster.AppMgr;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lorsalix.cleanmaster.Act.ActAppUninstall;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;

import java.util.ArrayList;
import java.util.List;

/**
 * There is one shared instance, created on the first call to getInstance.
 */
public class AppInfoGetter {
    private static AppInfoGetter appInfoGetter;

    public ArrayList<AppInfoCallBack> callBackArrayList = new ArrayList<>();

    public static abstract class AppInfoCallBack {
        public abstract void onCallBack(ActAppUninstall.AppInfo info);
    }

    private class GetApkInfoThd extends ThreadEx {

        public GetApkInfoThd(String threadName) {
            super(threadName);
        }

        /**
         * This runs on its own thread, so callbacks fire there, once per installed package, and
         * never on the UI thread.
         */
        @Override
        public void run() {
            super.run();
            // Any exception ends the loop silently. Packages not yet reached are never delivered.
            try{
                List<PackageInfo> installedPackages = AppMain.getInstance().getPackageManager().getInstalledPackages(0);
                int i;
                for (i = 0; i < installedPackages.size(); i++) {
                    PackageInfo packageInfo = installedPackages.get(i);
                    ActAppUninstall.AppInfo appInfo = new ActAppUninstall.AppInfo();
                    appInfo.icon = packageInfo.applicationInfo.loadIcon(AppMain.getInstance().getPackageManager());
                    appInfo.nVersion = packageInfo.versionCode;
                    appInfo.strPackageName = packageInfo.packageName;
                    appInfo.strVersion = packageInfo.versionName;
                    appInfo.strShowName = packageInfo.applicationInfo.loadLabel(AppMain.getInstance().getPackageManager()).toString();
                    appInfo.sourceDir = packageInfo.applicationInfo.sourceDir;
                    // 0 = user app, 1 = system app
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                        appInfo.flag = 0;
                    else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)
                        appInfo.flag = 1;
                    appInfo.isCritical = AppMain.getInstance().getEngine().isCriticalApp(appInfo.strPackageName);
                    appInfo.occupancySize = AppMgr.getPackageSize(AppMain.getInstance(), appInfo.strPackageName);
                    dispatchCallBacks(appInfo);
                }
            }catch (Exception e){
            }finally {
                // This clears every registered callback, including ones added by a later
                // getApkInfo call while this thread still runs. Each registration gets at most one
                // pass.
                clearCallBacks();
            }
        }
    }

    private void dispatchCallBacks(ActAppUninstall.AppInfo info) {
        for (AppInfoCallBack callBack : callBackArrayList) {
            callBack.onCallBack(info);
        }
    }

    public static AppInfoGetter getInstance() {
        if (null == appInfoGetter) {
            appInfoGetter = new AppInfoGetter();
        }
        return appInfoGetter;
    }

    public void clearCallBacks() {
        callBackArrayList.clear();
    }

    /**
     * Each call starts its own thread. Threads running at the same time dispatch to every callback
     * still registered.
     */
    public void getApkInfo(AppInfoCallBack callBack) {
        callBackArrayList.add(callBack);
        GetApkInfoThd getApkInfoThd = new GetApkInfoThd("AppInfoGetter.getApkInfo");
        getApkInfoThd.start();
    }
}
