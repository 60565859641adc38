/*
 * Gathers details of every installed package on a background thread and hands each one to a
 * caller's callback. getApkInfo registers the callback in a shared list and starts GetApkInfoThd,
 * which builds an AppInfo per package (icon, version, names, source path, system flag, critical
 * flag from the engine, size from AppMgr) and passes it through dispatchCallBacks, which delivers
 * only while the callback is still registered. clearCallBacks stops delivery to every callback,
 * and each thread removes its own callback when it finishes.
 */
package com.lorsalix.cleanmaster.AppMgr;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lorsalix.cleanmaster.Act.ActAppUninstall;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppInfoGetter {
    /**
     * Created lazily by getInstance.
     */
    private static AppInfoGetter appInfoGetter;

    /**
     * CopyOnWriteArrayList lets scan threads call contains and remove while other threads add or
     * clear, without extra locking.
     */
    public CopyOnWriteArrayList<AppInfoCallBack> callBackArrayList = new CopyOnWriteArrayList<>();

    /**
     * Receives one AppInfo per package; implementations must move to the UI thread before touching
     * views.
     */
    public static abstract class AppInfoCallBack {
        public abstract void onCallBack(ActAppUninstall.AppInfo info);
    }

    private class GetApkInfoThd extends ThreadEx {
        private AppInfoCallBack callBack;

        public GetApkInfoThd(String threadName, AppInfoCallBack callBack) {
            super(threadName);
            this.callBack = callBack;
        }

        /**
         * This runs on its own thread, so its caller's callback fires there, once per installed
         * package, and never on the UI thread.
         */
        @Override
        public void run() {
            super.run();
            try{
                // If any step throws, the catch ends the scan, so later packages are not
                // delivered, and finally still removes the callback.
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
                    // Asks the engine whether this package counts as critical.
                    appInfo.isCritical = AppMain.getInstance().getEngine().isCriticalApp(appInfo.strPackageName);
                    // Size is computed per package before dispatch, so each delivery waits for its
                    // size lookup.
                    appInfo.occupancySize = AppMgr.getPackageSize(AppMain.getInstance(), appInfo.strPackageName);
                    dispatchCallBacks(callBack, appInfo);
                }
            }catch (Exception e){
            }finally {
                // Only this scan's own callback is removed; one added by a later getApkInfo call
                // stays for its own scan.
                callBackArrayList.remove(callBack);
            }
        }
    }

    private void dispatchCallBacks(AppInfoCallBack callBack, ActAppUninstall.AppInfo info) {
        // Nothing more is delivered once clearCallBacks has removed the callback.
        if (callBackArrayList.contains(callBack)) {
            callBack.onCallBack(info);
        }
    }

    /**
     * Returns the same instance after the first call creates it.
     */
    public static AppInfoGetter getInstance() {
        if (null == appInfoGetter) {
            appInfoGetter = new AppInfoGetter();
        }
        return appInfoGetter;
    }

    /**
     * Only delivery stops; running scans keep walking their package lists and still remove their
     * callbacks at the end.
     */
    public void clearCallBacks() {
        callBackArrayList.clear();
    }

    /**
     * Each call starts its own thread, which dispatches to that call's callback alone.
     */
    public void getApkInfo(AppInfoCallBack callBack) {
        // Registered before the thread starts so that the first dispatch finds it in the list.
        callBackArrayList.add(callBack);
        GetApkInfoThd getApkInfoThd = new GetApkInfoThd("AppInfoGetter.getApkInfo", callBack);
        getApkInfoThd.start();
    }
}
