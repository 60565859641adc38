/*
 * Shows a list of add-on apps that the user can download, install or open, plus an optional QQ
 * group row. Each row's state lives in an APKTask inside mApkTaskMap, and the adapter is handed a
 * fresh list of those same objects whenever something changes. Three kinds of background work
 * update the tasks: IconLoadTask fetches row icons, ApkDownloadTask streams an APK to disk and
 * starts its install, and MTaskInfoThd re-checks install and download state on resume and after
 * package broadcasts. Work off the main thread reaches the list only through sendNotify, which
 * hands a callback to the main-thread handler. onCreate must fill the map before starting icon
 * loads, because each load looks its task up by key.
 */
package com.lorsalix.cleanmaster.Act;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AppMgr.AppMgr;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.QQUtil;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfoHelper;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress.UINumberProgressbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ActMoreFunction extends ActivityEx
{
    /**
     * The seven arrays are parallel: index i describes the same row in each. The last index is the
     * QQ row, which has no download name, URL or icon, so -1 sits there and those arrays are never
     * read at that index.
     */
    private static final int[] APKNameStrIds        = { R.string.more_function_202root, R.string.more_function_202cloudBackup, R.string.more_function_wm_root, R.string.more_function_wm_shua, R.string.more_function_x };
    private static final int[] APKDescStrIds        = { R.string.more_function_202root_desc, R.string.more_function_202cloudBackup_desc, R.string.more_function_wm_root_desc, R.string.more_function_wm_shua_desc, R.string.more_function_customer_services_qq_desc };
    private static final int[] APKPkgStrIds         = { R.string.Root202PackageName, R.string.CloudBackup202PackageName, R.string.WMRootPackageName, R.string.WMShuaPackageName, R.string.QQPackageName };
    private static final int[] APKDownloadNameStrIds= { R.string.Root202DownloadName, R.string.CloudBackup202DownloadName, R.string.WMRootDownloadName, R.string.WMShuaDownloadName, -1 };
    private static final int[] APKUrlStrIds         = { R.string.Root202Url, R.string.CloudBackup202Url, R.string.WMRootUrl, R.string.WMShuaUrl, -1 };
    private static final int[] APKIconUrlStrIds     = { R.string.Root202IconUrl, R.string.CloudBackup202IconUrl, R.string.WMRootIconUrl, R.string.WMShuaIconUrl, -1 };
    private static final int[] APKIconStrIds        = { R.string.Root202IconName, R.string.CloudBackup202IconName, R.string.WMRootIconName, R.string.WMShuaIconName, -1 };

    private String                  qq;
    private String                  groupKey;
    /**
     * Keyed by the row's name string resource id. Because it is a TreeMap, the list order is
     * ascending resource id value, not the order of the arrays. The background status thread and
     * the main thread both update the tasks held here.
     */
    private TreeMap<Integer, APKTask> mApkTaskMap = new TreeMap<>();
    private PackageReceiver         mPackageReceiver;

    /**
     * At most one status thread is kept here; every restart stops, interrupts and joins the old
     * one before creating a new one.
     */
    private MTaskInfoThd            mTaskInfoThd;

    /**
     * Runs both icon loads and APK downloads. The queue is unbounded, so the pool never grows past
     * its core size. For example, with 4 cores, 4 threads run and further tasks wait in the queue;
     * the max of 8 is never reached.
     */
    private ThreadPoolExecutor      executor;
    /**
     * Created in onCreate on the main thread, so it binds to the main looper and every callback
     * sent through sendNotify runs there.
     */
    private Handler                 m_H;


    /**
     * Builds one APKTask per downloadable app, adds the QQ row when a group key is configured,
     * then binds the list view to a new adapter. It must run before the icon loads and the status
     * thread, which expect each downloadable app's task in the map.
     */
    private void initApkDatasFindViews()
    {
        // Stops one short of the array length so the QQ entry, whose -1 ids would be invalid
        // resource ids, is handled separately below.
        for (int i = 0; i < APKNameStrIds.length - 1; i++)
        {
            APKTask apkTask = new APKTask();
            apkTask.reset();
            apkTask.nameStrId       = APKNameStrIds[i];
            apkTask.description     = getResources().getString(APKDescStrIds[i]);
            apkTask.packageName     = getResources().getString(APKPkgStrIds[i]);
            apkTask.downloadUrl     = getResources().getString(APKUrlStrIds[i]);
            apkTask.iconUrl         = getResources().getString(APKIconUrlStrIds[i]);
            // Both the icon cache file and the downloaded APK live directly under the shared
            // download directory, named by resource strings.
            apkTask.iconPath        = Cmn.DOWNLOAD_PATH + getResources().getString(APKIconStrIds[i]);
            apkTask.apkPath         = Cmn.DOWNLOAD_PATH + getResources().getString(APKDownloadNameStrIds[i]);
            mApkTaskMap.put(apkTask.nameStrId, apkTask);
        }

        qq              = Setting.getInstance().getString("GroupNo", getResources().getString(R.string.app_qq_group));
        groupKey        = Setting.getInstance().getString("GroupKey", "");
        // The QQ row is shown only when a non-empty group key is stored in settings. It starts as
        // OPEN, so a tap goes straight to runApp, which routes it to QQUtil.
        if (!groupKey.equals(""))
        {
            APKTask apkTask = new APKTask();
            apkTask.reset();
            apkTask.nameStrId   = APKNameStrIds[APKNameStrIds.length - 1];
            apkTask.description = getResources().getString(APKDescStrIds[APKNameStrIds.length - 1]);
            apkTask.packageName = getResources().getString(APKPkgStrIds[APKNameStrIds.length - 1]);
            apkTask.icon        = getResources().getDrawable(R.drawable.img_qq);
            apkTask.actionStatus= APKTask.ACTION_STATUS.OPEN;
            apkTask.installed   = true;     // opened through QQUtil, whether or not QQ is installed
            mApkTaskMap.put(apkTask.nameStrId, apkTask);
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.bg)));
        listView.setDividerHeight(ActCmn.dip2px(this,8));

        MAdapter adapter = new MAdapter();
        listView.setAdapter(adapter);

        // The adapter gets a new list, but it holds the same APKTask objects as the map. Later
        // changes to a task show up on the next data-set change.
        ArrayList<APKTask> list = new ArrayList<>();
        for (Map.Entry<Integer, APKTask> entry : mApkTaskMap.entrySet())
        {
            list.add(entry.getValue());
        }

        adapter.setList(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Wires the caption bar: the back button records a usage counter and then closes the activity,
     * and the title text is set from resources.
     */
    private void initCaption()
    {
        View caption = findViewById(R.id.caption);
        View back = caption.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getStat().counter("UI.Click.ActMoreFunction.Back");
                ActMoreFunction.this.finish();
            }
        });

        TextView tvIndex = (TextView) findViewById(R.id.caption).findViewById(R.id.indexTxt);
        tvIndex.setText(this.getResources().getString(R.string.content_list_action_more_function));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Creates the pool and the main-thread handler first; then it builds the rows, registers
        // for package add and remove broadcasts, and starts one icon load per downloadable app.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_more_function);

        int cpuCoreNum = DeviceInfoHelper.getCpuCoresNum();
        // Core size equals the CPU core count; with the unbounded deque, that many threads at most
        // ever run.
        executor = new ThreadPoolExecutor(cpuCoreNum, Math.max(8, cpuCoreNum), 100, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        m_H = new InternalHandler();

        initCaption();
        initApkDatasFindViews();

        mPackageReceiver = new PackageReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, and a filter with actions but no data scheme
        // would not match them.
        intentFilter.addDataScheme("package");
        registerReceiver(mPackageReceiver, intentFilter);

        for (int nameStrId : APKNameStrIds)
        {
            // The QQ entry is last in the array and has no icon URL, so the loop ends there.
            // Stopping before the lookup also avoids a null task when no group key was set.
            if (nameStrId == R.string.more_function_x)
            {
                break;
            }
            APKTask apkTask = mApkTaskMap.get(nameStrId);

            IconLoadTask sIconLoadTask = new IconLoadTask(apkTask.nameStrId);
            // Parameters are passed positionally: index 0 is the icon URL and index 1 is the local
            // cache path.
            sIconLoadTask.executeOnExecutor(executor, apkTask.iconUrl, apkTask.iconPath);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mPackageReceiver != null)
        {
            unregisterReceiver(mPackageReceiver);
        }
        // Tasks already given to the pool still finish; its threads then end.
        executor.shutdown();
    }

    /************************************************************************/
    /* 通告                                                                  */
    /************************************************************************/
    private class PackageReceiver extends BroadcastReceiver
    {
        /**
         * Holds the activity weakly; if it has been collected, the broadcast is ignored.
         */
        WeakReference<ActMoreFunction> activityRef;

        PackageReceiver(ActMoreFunction activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final ActMoreFunction activity = activityRef.get();
            if (activity == null) return;

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
            {
                final String title = getResources().getString(R.string.more_function_installed);
                for (Map.Entry<Integer, APKTask> entry : mApkTaskMap.entrySet())
                {
                    APKTask apkTask = entry.getValue();
                    // The data string has the form package:<name>, so a suffix match against the
                    // row's package name finds the row. The first match wins.
                    if (intent.getDataString().endsWith(apkTask.packageName))
                    {
                        final String name = getResources().getString(apkTask.nameStrId);
                        sendNotify(new ActCmn.Notify()
                        {
                            @Override
                            public void onNotify()
                            {
                                // The title resource is used as a format string with the app name
                                // as its argument.
                                Toast.makeText(activity, String.format(title, name), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                }
            }

            // The old scan is stopped and joined on this thread before a new one starts, so two
            // scans never post refreshes at the same time.
            if (mTaskInfoThd != null)
            {
                mTaskInfoThd.setStopCmd();
                mTaskInfoThd.interrupt();
                try {mTaskInfoThd.join();} catch (InterruptedException e) {e.printStackTrace();}
                mTaskInfoThd = null;
            }
            mTaskInfoThd = new MTaskInfoThd("GetApkInfoThd");
            mTaskInfoThd.start();
        }
    }

    /**
     * Mutable state for one list row. Click handlers, the download task, the icon task and the
     * status thread all edit it in place.
     */
    private static class APKTask
    {
        enum ACTION_STATUS{ DOWNLOAD, DOWNLOADING, INSTALL, INSTALLING, OPEN }

        int     downloadState;      // -1：空闲，0：下载中
        int     extra;
        /**
         * Progress is on a 0 to 10000 scale, matching the progress bar maximum set in getView and
         * the value published by ApkDownloadTask.
         */
        int     downloadProgress;
        Drawable icon;
        int     nameStrId;
        String  description;
        String  packageName;
        String  apkPath;
        String  downloadUrl;
        String  iconUrl;
        String  iconPath;
        boolean installed;
        boolean downloaded;

        ACTION_STATUS actionStatus;

        /**
         * Restores idle defaults: not downloading, no progress, the placeholder ad icon, empty
         * strings, and the DOWNLOAD action. Callers then fill in the real fields.
         */
        void reset()
        {
            downloadState       = -1;
            extra               = -1;
            downloadProgress    = 0;
            icon                = AppMain.getInstance().getResources().getDrawable(R.mipmap.ic_ad);
            nameStrId           = 0;
            description         = "";
            packageName         = "";
            apkPath             = "";
            downloadUrl         = "";
            iconUrl             = "";
            iconPath            = "";
            installed           = false;
            downloaded          = false;
            actionStatus        = ACTION_STATUS.DOWNLOAD;
        }

    }

    /**
     * Recomputes installed, downloaded and action state for every downloadable row, and posts one
     * list refresh after each row.
     */
    private class MTaskInfoThd extends ThreadEx
    {
        /**
         * Volatile so that a stop set on the main thread is seen by the running worker at its next
         * check.
         */
        private volatile boolean stopCmd = false;
        public MTaskInfoThd(String name)
        {
            super(name);
        }

        @Override
        public void run()
        {
            super.run();

            if (stopCmd) return;

            for (int nameStrId : APKNameStrIds)
            {
                // The flag is checked before each row, so a stop request takes effect between
                // rows, never in the middle of one.
                if (stopCmd) return;
                // The QQ row is skipped; its state is fixed when it is created.
                if (nameStrId == R.string.more_function_x) continue;

                try
                {
                    APKTask apkTask = mApkTaskMap.get(nameStrId);
                    apkTask.installed   = DeviceInfoHelper.isApkInstalled(ActMoreFunction.this, apkTask.packageName);
                    // An installed package always means OPEN, and it counts as downloaded whatever
                    // files are present.
                    if (apkTask.installed)
                    {
                        apkTask.actionStatus = APKTask.ACTION_STATUS.OPEN;
                        apkTask.downloaded = true;
                    }
                    else
                    {
                        // An APK counts as downloaded only if the file exists and its
                        // EverDownloaded flag is true. The flag is cleared when a download starts
                        // and set only when one finishes, so a partial file left by an interrupted
                        // download is treated as not downloaded. For example, a file present with
                        // the flag false gives DOWNLOAD, not INSTALL.
                        switch (apkTask.nameStrId)
                        {
                            case R.string.more_function_202root:
                                apkTask.downloaded  = DeviceInfoHelper.isFileExisted(apkTask.apkPath) && Setting.getInstance().getBoolean("202RootEverDownloaded", false);
                                break;
                            case R.string.more_function_202cloudBackup:
                                apkTask.downloaded  = DeviceInfoHelper.isFileExisted(apkTask.apkPath) && Setting.getInstance().getBoolean("202CloudBackupEverDownloaded", false);
                                break;
                            case R.string.more_function_wm_root:
                                apkTask.downloaded  = DeviceInfoHelper.isFileExisted(apkTask.apkPath) && Setting.getInstance().getBoolean("WMRootEverDownloaded", false);
                                break;
                            case R.string.more_function_wm_shua:
                                apkTask.downloaded  = DeviceInfoHelper.isFileExisted(apkTask.apkPath) && Setting.getInstance().getBoolean("WMShuaEverDownloaded", false);
                                break;
                        }
                        // While a download is running, this can set the row back to DOWNLOAD; the
                        // next progress update sets it to DOWNLOADING again.
                        apkTask.actionStatus = apkTask.downloaded ? APKTask.ACTION_STATUS.INSTALL : APKTask.ACTION_STATUS.DOWNLOAD;
                    }

                    sendNotify(new ActCmn.Notify()
                    {
                        @Override
                        public void onNotify()
                        {
                            // Runs on the main thread via the handler, so it may touch the list
                            // view.
                            MAdapter adapter = (MAdapter) ((ListView) findViewById(R.id.listView)).getAdapter();
                            ArrayList<APKTask> list = new ArrayList<>();
                            for (Map.Entry<Integer, APKTask> entry : mApkTaskMap.entrySet())
                            {
                                list.add(entry.getValue());
                            }

                            adapter.setList(list);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception e){ }
            }
        }

        public void setStopCmd()
        {
            stopCmd = true;
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        if (mTaskInfoThd != null)
        {
            mTaskInfoThd.setStopCmd();
            mTaskInfoThd.interrupt();
            try {mTaskInfoThd.join();} catch (InterruptedException e) {e.printStackTrace();}
            mTaskInfoThd = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mTaskInfoThd != null)
        {
            mTaskInfoThd.setStopCmd();
            mTaskInfoThd.interrupt();
            try {mTaskInfoThd.join();} catch (InterruptedException e) {e.printStackTrace();}
            mTaskInfoThd = null;
        }
        mTaskInfoThd = new MTaskInfoThd("GetApkInfoThd");
        mTaskInfoThd.start();
    }

    /************************************************************************/
    /* 适配器                                                                */
    /************************************************************************/
    private class MAdapter extends BaseAdapter
    {
        ArrayList<APKTask> list = new ArrayList<>();
        LayoutInflater inflater;

        MAdapter()
        {
            inflater = LayoutInflater.from(ActMoreFunction.this);
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Item ids are just positions; ApkDownloadTask likewise relies on the row's position
            // to find its view.
            return position;
        }

        class VHolder
        {
            ImageView icon;
            TextView title;
            TextView subtitle;
            UINumberProgressbar progressBar;
            TextView actionText;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            VHolder holder;
            // A recycled row already carries its holder in its tag, so the child views are found
            // only when a row is first inflated.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_more_function, null);

                holder = new VHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.text1);
                holder.subtitle = (TextView)convertView.findViewById(R.id.text2);
                holder.progressBar = (UINumberProgressbar)convertView.findViewById(R.id.progressV);
                holder.actionText = (TextView)convertView.findViewById(R.id.action);
                convertView.setTag(holder);
            }
            else
            {
                holder = (VHolder) convertView.getTag();
            }

            final APKTask task = (APKTask) getItem(position);
            holder.icon.setImageDrawable(task.icon);
            holder.title.setText(getResources().getString(task.nameStrId));
            holder.subtitle.setText(task.description);
            // A maximum of 10000 gives two decimal places of percent. For example, a stored
            // progress of 2500 shows as 25%.
            holder.progressBar.setMax(10000);
            holder.progressBar.setProgress(task.downloadProgress);

            switch (task.actionStatus)
            {
                case OPEN:
                    holder.actionText.setText(getResources().getString(R.string.APKOpen));
                    break;
                case DOWNLOAD:
                    holder.actionText.setText(getResources().getString(R.string.APKDownload));
                    break;
                case DOWNLOADING:
                    holder.actionText.setText(getResources().getString(R.string.APKDownloading));
                    break;
                case INSTALL:
                    holder.actionText.setText(getResources().getString(R.string.APKInstall));
                    break;
                case INSTALLING:
                    holder.actionText.setText(getResources().getString(R.string.APKInstalling));
                    break;
            }

            // Only the OPEN action gets the primary button style; every other state uses the
            // secondary style.
            if (task.actionStatus == APKTask.ACTION_STATUS.OPEN)
            {
                holder.actionText.setTextColor(getResources().getColor(R.color.color_base_text_white));
                holder.actionText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_btn_primary));
            }
            else
            {
                holder.actionText.setTextColor(getResources().getColor(R.color.text_secondary));
                holder.actionText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_btn_secondary));
            }

            holder.actionText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Decision order: installed rows open; a row whose download is in progress
                    // ignores the tap; a downloaded APK is installed; otherwise a new download
                    // starts.
                    if (task.installed)
                    {
                        runApp(task.packageName);
                    }
                    else
                    {
                        if (task.downloadState != -1)
                        {
                            return;
                        }

                        if (task.downloaded)
                        {
                            AppMgr.installUserAppAsync(new File(task.apkPath));
                            // The row is marked INSTALLING only when root access is reported.
                            // Otherwise it keeps its INSTALL label while installUserAppAsync
                            // proceeds.
                            if (AppMgr.getRootAccessRight())
                            {
                                mApkTaskMap.get(task.nameStrId).actionStatus = APKTask.ACTION_STATUS.INSTALLING;
                            }

                            sendNotify(new ActCmn.Notify()
                            {
                                @Override
                                public void onNotify()
                                {
                                    MAdapter adapter = (MAdapter) ((ListView) findViewById(R.id.listView)).getAdapter();
                                    ArrayList<APKTask> list = new ArrayList<>();
                                    for (Map.Entry<Integer, APKTask> entry : mApkTaskMap.entrySet())
                                    {
                                        list.add(entry.getValue());
                                    }

                                    adapter.setList(list);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        else
                        {
                            // Any old file is deleted first so the download writes a fresh file.
                            // If the delete fails, the tap does nothing.
                            if (!DeviceInfoHelper.isFileExisted(task.apkPath) || new File(task.apkPath).delete())
                            {
                                ApkDownloadTask appDownload = new ApkDownloadTask(ActMoreFunction.this, task.nameStrId);
                                // Parameters are the URL, the destination path, and this row's
                                // position as text, which the task uses to find the row's view for
                                // progress updates.
                                appDownload.executeOnExecutor(executor, task.downloadUrl, task.apkPath, String.valueOf(position));

                                mApkTaskMap.get(task.nameStrId).actionStatus = APKTask.ACTION_STATUS.DOWNLOADING;

                                sendNotify(new ActCmn.Notify()
                                {
                                    @Override
                                    public void onNotify()
                                    {
                                        MAdapter adapter = (MAdapter) ((ListView) findViewById(R.id.listView)).getAdapter();
                                        ArrayList<APKTask> list = new ArrayList<>();
                                        for (Map.Entry<Integer, APKTask> entry : mApkTaskMap.entrySet())
                                        {
                                            list.add(entry.getValue());
                                        }

                                        adapter.setList(list);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * Replaces the backing list and refreshes the list view.
         */
        public void setList(ArrayList<APKTask> list)
        {
            this.list = list;
            notifyDataSetChanged();
        }
    }


    /**
     * Lets background threads run UI code: the callback travels as the message object and runs on
     * the main looper. Message.obtain reuses pooled messages.
     */
    private void sendNotify(ActCmn.Notify notify)
    {
        Message message = Message.obtain();
        message.obj = notify;
        m_H.sendMessage(message);
    }

    /**
     * Static, so the handler itself keeps no reference to the activity.
     */
    private static class InternalHandler extends Handler
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            // The default dispatch runs first, and then any Notify carried in the message is
            // invoked.
            super.dispatchMessage(msg);
            Object obj = msg.obj;
            if (obj != null && obj instanceof ActCmn.Notify)
            {
                ((ActCmn.Notify) obj).onNotify();
            }
        }
    }

    /**
     * Launches the app behind a row, or joins the QQ group for the QQ row.
     */
    private void runApp(String packageName)
    {
        // The last package-name resource is the QQ row's, so a match means the row should join the
        // group by its key, not launch an activity.
        if (packageName.equals(getResources().getString(APKPkgStrIds[APKPkgStrIds.length - 1])))
        {
            QQUtil.joinQQGroup(this, groupKey);
            return;
        }

        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.setPackage(packageInfo.packageName);

            // 通过getPackageManager()的queryIntentActivities方法遍历,得到该应用程序的入口Activity
            List IntentApps = getPackageManager().queryIntentActivities(resolveIntent, 0);
            // The first ACTION_MAIN activity found in the package is used as the entry point.
            ResolveInfo ri = (ResolveInfo) IntentApps.iterator().next();
            if (ri != null)
            {
                String packName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;

                Intent intent = new Intent(Intent.ACTION_MAIN);
                // NEW_TASK starts the app in its own task, not on this activity's stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName(packName, className);
                intent.setComponent(cn);
                startActivity(intent);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
        }
    }

    /**
     * Downloads one APK to the given path while holding a partial wake lock and reports progress
     * into the row. When it succeeds, it marks the file downloaded and starts the install.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String>
    {
        private Context context;
        private int nameStrId;
        private int positionInAdapter = -1;
        private PowerManager.WakeLock mWakeLock;

        public ApkDownloadTask(Context context, int nameStrId)
        {
            this.context    = context;
            this.nameStrId  = nameStrId;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            // The row position comes from the third parameter and is parsed only on the first
            // call.
            if (positionInAdapter == -1)
            {
                positionInAdapter = Integer.parseInt(sUrl[2]);
            }

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try
            {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // 期望HTTP 200 OK, 如果不正确刚取消该操作
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    // Any non-200 response ends the download with a description. A non-null result
                    // is what onDownloadFinished treats as failure.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // This is -1 when the server sends no length; then no progress is published and
                // the bar stays where it was.
                int fileLength = connection.getContentLength();

                // 下载文件
                input = connection.getInputStream();

                File file = new File(Cmn.DOWNLOAD_PATH);
                // mkdir creates only the last directory level, so the parent of the download path
                // must already exist.
                if (!file.exists() && !file.mkdir())
                {
                    return null;
                }

                file = new File(sUrl[1]);
                if (!file.exists() && !file.createNewFile())
                {
                    return null;
                }

                output = new FileOutputStream(file);
                // Reads in 100 KB chunks. Cancellation is checked once per chunk.
                byte data[] = new byte[1024 * 100];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // 如果任务已经被取消，那么停止以下载并返回null
                    if (isCancelled())
                    {
                        input.close();
                        return null;
                    }

                    total += count;
                    // 发布更新的进度
                    if (fileLength > 0)
                    {
                        // Multiplying as a long before dividing avoids int overflow on large
                        // files. For example, 512000 bytes of 2048000 gives 512000*10000/2048000 =
                        // 2500, shown as 25%.
                        publishProgress((int) (total * 10000 / fileLength));
                    }

                    output.write(data, 0, count);
                }
            }
            catch (Exception e)
            {
                // The exception text becomes the result, so the failure is logged and the row
                // returns to DOWNLOAD.
                return e.toString();
            }
            finally
            {
                // Streams are closed and the connection released on every path, including early
                // returns.
                try
                {
                    if (output != null)
                    {
                        output.close();
                    }
                    if (input != null)
                    {
                        input.close();
                    }
                }
                catch (IOException ignored) {}

                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            // Null means the stream was read to its end.
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // 执行任务前保证cpu一直在运行
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off. onDownloadFinished
            // releases it.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

            // Clearing the flag first means an interrupted download leaves flag false, so the
            // status scan will not offer to install a partial file.
            switch (nameStrId)
            {
                case R.string.more_function_202root:
                    Setting.getInstance().setBoolean("202RootEverDownloaded", false);
                    break;
                case R.string.more_function_202cloudBackup:
                    Setting.getInstance().setBoolean("202CloudBackupEverDownloaded", false);
                    break;
                case R.string.more_function_wm_root:
                    Setting.getInstance().setBoolean("WMRootEverDownloaded", false);
                    break;
                case R.string.more_function_wm_shua:
                    Setting.getInstance().setBoolean("WMShuaEverDownloaded", false);
                    break;
            }
            // State 0 makes further taps on this row return early until the download ends.
            mApkTaskMap.get(nameStrId).downloadState = 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) // 更新计数
        {
            super.onProgressUpdate(progress);
            mApkTaskMap.get(nameStrId).downloadProgress = progress[0];
            mApkTaskMap.get(nameStrId).actionStatus     = APKTask.ACTION_STATUS.DOWNLOADING;

            // The row is looked up where it is now; scrolled out of sight, it shows the stored
            // progress when it is drawn again.
            ListView listView = (ListView) findViewById(R.id.listView);
            // Converts the adapter position to an index among visible children. For example,
            // position 5 with the first visible row at 3 gives child 2; a row outside the visible
            // range yields null.
            View convertView  = listView.getChildAt(positionInAdapter - listView.getFirstVisiblePosition());
            if (convertView == null)
            {
                return;
            }

            UINumberProgressbar progressBar = (UINumberProgressbar)convertView.findViewById(R.id.progressV);
            progressBar.setMax(10000);
            progressBar.setProgress(progress[0]);
            TextView actionText = (TextView)convertView.findViewById(R.id.action);
            actionText.setText(getResources().getString(R.string.APKDownloading));
        }

        @Override
        protected void onPostExecute(String result) // 下载完成后更新安装
        {
            // Both success and failure go through one handler that ends by refreshing the list.
            onDownloadFinished(result);
        }

        /**
         * Releases the wake lock, then either resets the row for another try or records the
         * completed download and starts the install. Either way it ends with a list refresh.
         */
        protected void onDownloadFinished(String result)
        {
            mWakeLock.release();
            // A non-null result is an error text from doInBackground; the row goes back to idle
            // with DOWNLOAD.
            if (result != null)
            {
                Log.e("CleanMaster.Exception", "Download error: " + result);
                Toast.makeText(context, R.string.Tip_DownloadError, Toast.LENGTH_LONG).show();
                mApkTaskMap.get(nameStrId).downloadState = -1;
                mApkTaskMap.get(nameStrId).actionStatus = APKTask.ACTION_STATUS.DOWNLOAD;
            }
            else
            {
                String apkPath = mApkTaskMap.get(nameStrId).apkPath;

                // Setting the flag true here is what lets the status scan later treat the file as
                // downloaded.
                switch (nameStrId)
                {
                    case R.string.more_function_202root:
                        Setting.getInstance().setBoolean("202RootEverDownloaded",true);
                        break;

                    case R.string.more_function_202cloudBackup:
                        Setting.getInstance().setBoolean("202CloudBackupEverDownloaded",true);
                        break;

                    case R.string.more_function_wm_root:
                        Setting.getInstance().setBoolean("WMRootEverDownloaded",true);
                        break;

                    case R.string.more_function_wm_shua:
                        Setting.getInstance().setBoolean("WMShuaEverDownloaded",true);
                        break;
                }

                mApkTaskMap.get(nameStrId).downloadState    = -1;
                mApkTaskMap.get(nameStrId).downloadProgress = 0;
                mApkTaskMap.get(nameStrId).actionStatus     = APKTask.ACTION_STATUS.INSTALL;
                mApkTaskMap.get(nameStrId).downloaded       = true;

                // With a non-empty path, the row moves straight from INSTALL to INSTALLING and the
                // install starts at once, without a second tap.
                if (!TextUtils.isEmpty(apkPath))
                {
                    AppMgr.installUserAppAsync(new File(apkPath));
                    mApkTaskMap.get(nameStrId).actionStatus = APKTask.ACTION_STATUS.INSTALLING;
                }
            }

            // Runs on the main thread, so the list is refreshed directly without sendNotify.
            MAdapter adapter = (MAdapter) ((ListView) findViewById(R.id.listView)).getAdapter();
            ArrayList<APKTask> list = new ArrayList<>();
            for (Map.Entry<Integer, APKTask> entry : mApkTaskMap.entrySet())
            {
                list.add(entry.getValue());
            }

            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one row's icon, from the cache file if present or else from the network, and stores it
     * in the row's task.
     */
    private class IconLoadTask extends AsyncTask<String, Integer, Bitmap>
    {
        private int nameStrId;

        public IconLoadTask(int nameStrId)
        {
            this.nameStrId = nameStrId;
        }

        @Override
        protected Bitmap doInBackground(String... sUrl)
        {
            Bitmap bitmap = null;

            // A cached file is decoded and returned without any network access. If decoding fails,
            // the result is null and the placeholder icon stays.
            if (new File(Cmn.DOWNLOAD_PATH).exists() && new File(sUrl[1]).exists())
            {
                return BitmapFactory.decodeFile(sUrl[1]);
            }

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try
            {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return null;
                }

                input = connection.getInputStream();
                // The stream is decoded first; the decoded bitmap is then written back to the
                // cache path as PNG for later launches.
                bitmap = BitmapFactory.decodeStream(input);

                File file = new File(Cmn.DOWNLOAD_PATH);
                if (!file.exists() && !file.mkdir())
                {
                    return null;
                }

                file = new File(sUrl[1]);
                if (!file.exists() && !file.createNewFile())
                {
                    return null;
                }

                output = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 0 does not lower image quality.
                bitmap.compress(Bitmap.CompressFormat.PNG,0,output);
            }
            catch (Exception e)
            {
                // Any failure yields null, which applyIcon treats as nothing to apply.
                return null;
            }
            finally
            {
                try
                {
                    if (output != null)
                    {
                        output.close();
                    }
                    if (input != null)
                    {
                        input.close();
                    }
                }
                catch (IOException ignored) { }

                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            return bitmap;
        }

        /**
         * Swaps the row's icon for the loaded bitmap and refreshes the list; a null bitmap leaves
         * the placeholder in place.
         */
        protected void applyIcon(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);
            if (bitmap == null)
            {
                return;
            }
            mApkTaskMap.get(nameStrId).icon = new BitmapDrawable(bitmap);

            MAdapter adapter = (MAdapter) ((ListView) findViewById(R.id.listView)).getAdapter();
            ArrayList<APKTask> list = new ArrayList<>();
            for (Map.Entry<Integer, APKTask> entry : mApkTaskMap.entrySet())
            {
                list.add(entry.getValue());
            }

            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Runs on the main thread, so applyIcon can update the adapter directly.
            applyIcon(bitmap);
        }
    }
}
