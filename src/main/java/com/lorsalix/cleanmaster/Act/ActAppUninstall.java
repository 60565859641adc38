/*
 * Shows the installed apps in three tabs (all, personal, system) and uninstalls them one at a time
 * from a per-row button, or several at once through a selection mode opened by long-pressing a
 * row. App records arrive asynchronously from AppInfoGetter. Each one is posted to the main thread
 * through sendNotify, inserted into the shared lists, and those lists are kept sorted by size,
 * largest first. Per-package selection state lives in mSelectedDesc and is read and written under
 * mRWLock. A package-removed broadcast drops the matching record and refreshes the list. The
 * adapter's data-set observer then calls updateContent, which swaps between the list and an
 * empty-tab message. onCreate builds the views before registering the receiver, and onDestroy
 * undoes both and clears the getter's callbacks.
 */
package com.lorsalix.cleanmaster.Act;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AppMgr.AppInfoGetter;
import com.lorsalix.cleanmaster.AppMgr.AppMgr;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.UITabStripLayout;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ActAppUninstall extends ActivityEx
{

    /**
     * Selection state for the list, shared by the row listeners, the uninstall button and
     * backToPrime.
     */
    private class SelectDesc
    {
        /**
         * Maps package name to CheckStu. Every record added in getAppInfo gets an entry set to
         * INVALID, so a lookup of a listed package should not return null.
         */
        TreeMap<String, CheckStu> checkStates = new TreeMap<>();
        /**
         * Intended to equal the number of CHECKED entries. It is adjusted by hand on every toggle
         * and zeroed by backToPrime.
         */
        int                       checkedCount = 0;
    }

    /**
     * INVALID means normal mode: the row shows its uninstall action and no checkbox. UNCHECKED and
     * CHECKED mean selection mode, where the row shows a checkbox in that state.
     */
    enum CheckStu
    {
        INVALID,
        CHECKED,
        UNCHECKED;
    }

    /**
     * One installed app as delivered by AppInfoGetter. The same instance is shared between
     * mAppInfosAll and one of the typed lists, so removal works by reference.
     */
    public static class AppInfo
    {
        public String    strPackageName;      //包名
        public String    strShowName;         //显示名称
        public String    strVersion;          //版本信息
        public String    sourceDir;           //安装包位置
        public int       nVersion;            //版本信息
        public Drawable  icon;                //图标
        public long      occupancySize;       //安装包体积
        public boolean   isCritical;          //是否为核心应用
        /**
         * TYPE_PERSONAL or TYPE_SYSTEM. With the default of -1 the record is added to mAppInfosAll
         * only, is skipped by the batch uninstall, and its single-uninstall dialog does nothing on
         * OK.
         */
        public int       flag = -1;           //应用的标记
    }

    /**
     * Holds the activity weakly so a pending broadcast does not keep a finished activity alive.
     * The filter also delivers ACTION_PACKAGE_ADDED, and those intents are dropped here, as is a
     * removal that is part of an update (EXTRA_REPLACING): the app stays installed.
     */
    private class PackageReceiver extends BroadcastReceiver
    {
        WeakReference<ActAppUninstall> activityRef;

        PackageReceiver(ActAppUninstall activity)
        {
            activityRef = new WeakReference<ActAppUninstall>(activity);
        }

        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final ActAppUninstall activity = activityRef.get();
            // Drops three cases: intents other than a removal (the filter also delivers
            // additions), an activity that has already been collected, and a removal that is part
            // of an update.
            if(!intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) || activity == null
                    || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
            {
                return;
            }

            // The list and adapter are touched only from the handler's thread, so the work is
            // queued there instead of being done inline.
            activity.sendNotify(new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    //显示卸载成功的提示信息
                    String pkgName = intent.getDataString();
                    // The data string has the form "package:" followed by the name, so endsWith
                    // matches the record. For example, "package:com.a.b" matches strPackageName
                    // "com.a.b". If several records match, the last one in the list wins.
                    AppInfo foundItem = null;
                    for(AppInfo item : activity.mAppInfosAll)
                    {
                        if (pkgName.endsWith(item.strPackageName))
                        {
                            foundItem = item;
                        }
                    }
                    // The format takes one string argument. It is the display name when one is
                    // known, otherwise the raw data string including its scheme prefix.
                    String msgFmt = activity.getResources().getString(R.string.ActAppUninstall_Uninstalled);
                    Toast toast;
                    if (null != foundItem && !TextUtils.isEmpty(foundItem.strShowName))
                    {
                        toast = Toast.makeText(activity, String.format(msgFmt, foundItem.strShowName), Toast.LENGTH_SHORT);
                    }
                    else
                    {
                        toast = Toast.makeText(activity, String.format(msgFmt, pkgName), Toast.LENGTH_SHORT);
                    }
                    toast.show();

                    //删除视图中的项并更新视图
                    if(foundItem != null)
                    {
                        // Removal is by object identity from the all list and then from whichever
                        // typed list the flag points to. The entry in checkStates is left as it
                        // is.
                        activity.mAppInfosAll.remove(foundItem);
                        AppMain.getInstance().getStat().ranger("AppUninstall.Uninstall.Success", foundItem.occupancySize);
                        AppMain.getInstance().getStat().counter("AppUninstall.Uninstall.SuccessCount");
                        // Size and count statistics are recorded per category, in addition to the
                        // overall ones just above.
                        if(foundItem.flag == TYPE_SYSTEM)
                        {
                            activity.mAppInfosSystem.remove(foundItem);
                            AppMain.getInstance().getStat().ranger("AppUninstall.UninstallSys.Success", foundItem.occupancySize);
                            AppMain.getInstance().getStat().counter("AppUninstall.UninstallSys.SuccessCount");
                        }
                        else if(foundItem.flag == TYPE_PERSONAL)
                        {
                            activity.mAppInfosPersonal.remove(foundItem);
                            AppMain.getInstance().getStat().ranger("AppUninstall.UninstallPersonal.Success", foundItem.occupancySize);
                            AppMain.getInstance().getStat().counter("AppUninstall.UninstallPersonal.SuccessCount");
                        }
                        // A single notify is enough because all three lists are shared with the
                        // adapter by reference. The observer then runs updateContent to show the
                        // empty message if this tab is now empty.
                        ListView listView = (ListView)activity.findViewById(R.id.listView);
                        MAdapter adapter = (MAdapter) listView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Values of AppInfo.flag. The tab indices are separate: 1 is personal and 2 is system.
     */
    public static final int TYPE_PERSONAL = 0;
    public static final int TYPE_SYSTEM = 1;

    /**
     * Every received app except this application itself, kept sorted by occupancySize descending.
     * This list is shown on tab 0 and is the source the batch uninstall scans.
     */
    private ArrayList<AppInfo> mAppInfosAll = new ArrayList<AppInfo>();

    /**
     * Only apps flagged TYPE_PERSONAL, in the same sorted order; shown on tab 1.
     */
    private ArrayList<AppInfo> mAppInfosPersonal = new ArrayList<AppInfo>();

    /**
     * Only apps flagged TYPE_SYSTEM, in the same sorted order; shown on tab 2.
     */
    private ArrayList<AppInfo> mAppInfosSystem = new ArrayList<AppInfo>();

    private PackageReceiver mPkgReceiver;

    /**
     * Guarded by mRWLock. Row binding takes the read lock, and toggles, resets and insertions take
     * the write lock.
     */
    private SelectDesc mSelectedDesc = new SelectDesc();

    /**
     * Kept in a field so onDestroy can unregister it from the adapter.
     */
    private DataSetObserver mDataSetObserver;

    /**
     * Built during field initialisation, so it binds to the looper of the thread that creates the
     * activity. sendNotify uses it to run callbacks there.
     */
    private InternalHandler m_h = new InternalHandler();

    /**
     * Leaves selection mode. Every known package goes back to INVALID, the count is zeroed, the
     * rows are rebound so they show their action buttons again, and the confirm bar is hidden.
     */
    private void backToPrime()
    {
        try
        {
            mRWLock.writeLock().lock();
            // put on a key that already exists replaces the value without a structural change, so
            // iterating the entry set while writing does not disturb the iteration.
            for (Map.Entry entry : mSelectedDesc.checkStates.entrySet())
            {
                mSelectedDesc.checkStates.put((String)entry.getKey(), CheckStu.INVALID);
            }
            // Reset together with the states; otherwise the uninstall button and the long-press
            // guard would still see a selection.
            mSelectedDesc.checkedCount = 0;
        }
        finally {
            mRWLock.writeLock().unlock();
        }
        ListView listView = (ListView)findViewById(R.id.listView);
        MAdapter adapter = (MAdapter) listView.getAdapter();
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        // The confirm bar's visibility is how onKeyUp tells whether selection mode is active.
        findViewById(R.id.confirmLayout).setVisibility(View.GONE);
    }

    /**
     * Guards both fields of mSelectedDesc.
     */
    private ReadWriteLock mRWLock = new ReentrantReadWriteLock();

    /**
     * Wires the tabs, the confirm bar and the list. It then installs the adapter and starts
     * loading app records, so it must run after setContentView.
     */
    private void findViews()
    {
        final UITabStripLayout tabStrip = (UITabStripLayout)findViewById(R.id.tabStrip);
        // The strip's width is zero until the first layout pass, so the tab geometry is set from a
        // one-time global-layout callback.
        tabStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The removal method was renamed at API 16. The older name is used below that
                // level, and the listener removes itself so it runs only once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    tabStrip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    tabStrip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                ViewGroup tabLayout = (ViewGroup)findViewById(R.id.tabLayout);
                // Passes the measured width and the number of tab views, so the strip can size one
                // segment per tab.
                tabStrip.setTabDesc(tabStrip.getWidth(), tabLayout.getChildCount());
            }
        });

        // Each tab switch points the adapter at one of the three shared lists, rather than a copy,
        // so later insertions and removals appear without switching again.
        tabStrip.addIndexChangeCallBack(new UITabStripLayout.CheckIndexChangeCallBack()
        {
            @Override
            public void onIndexChecked(int nCurIndex)
            {
                final ListView listView = (ListView)findViewById(R.id.listView);
                MAdapter adapter = (MAdapter) listView.getAdapter();
                // The list has no adapter until later in findViews, so a callback fired before
                // that point returns here.
                if(adapter == null)
                {
                    return;
                }
                switch (nCurIndex)
                {
                    case 0:
                        // Index 0 is all, 1 personal and 2 system. The clicked tab's label is
                        // highlighted and the other two are dimmed.
                        adapter.appInfos = mAppInfosAll;
                        ((TextView)findViewById(R.id.tabAll)).setTextColor(getResources().getColor(R.color.color_light));
                        ((TextView)findViewById(R.id.tabPersonal)).setTextColor(getResources().getColor(R.color.text_secondary));
                        ((TextView)findViewById(R.id.tabSystem)).setTextColor(getResources().getColor(R.color.text_secondary));
                        break;
                    case 1:
                        adapter.appInfos = mAppInfosPersonal;
                        ((TextView)findViewById(R.id.tabPersonal)).setTextColor(getResources().getColor(R.color.color_light));
                        ((TextView)findViewById(R.id.tabAll)).setTextColor(getResources().getColor(R.color.text_secondary));
                        ((TextView)findViewById(R.id.tabSystem)).setTextColor(getResources().getColor(R.color.text_secondary));
                        break;
                    case 2:
                        adapter.appInfos = mAppInfosSystem;
                        ((TextView)findViewById(R.id.tabSystem)).setTextColor(getResources().getColor(R.color.color_light));
                        ((TextView)findViewById(R.id.tabPersonal)).setTextColor(getResources().getColor(R.color.text_secondary));
                        ((TextView)findViewById(R.id.tabAll)).setTextColor(getResources().getColor(R.color.text_secondary));
                        break;
                    default:
                        break;
                }
                // After the data swap, smoothScrollBy(0, 0) stops any fling in progress. Scrolling
                // to the top is posted so that it runs after the list has laid out the new rows.
                adapter.notifyDataSetChanged();
                listView.smoothScrollBy(0, 0);
                listView.getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listView.setSelectionAfterHeaderView();
                    }
                });
            }
        });
        // Sets the strip's indicator thickness to twice the bold divider dimension.
        tabStrip.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.bold_divider_height) * 2);
        // Tab 0 is selected before the adapter exists, so the index callback cannot set the label
        // colours. They are therefore set directly on the following lines.
        tabStrip.checkIndex(0);
        ((TextView)findViewById(R.id.tabAll)).setTextColor(getResources().getColor(R.color.color_light));
        ((TextView)findViewById(R.id.tabPersonal)).setTextColor(getResources().getColor(R.color.text_secondary));
        ((TextView)findViewById(R.id.tabSystem)).setTextColor(getResources().getColor(R.color.text_secondary));

        // One listener serves the three tabs and both confirm-bar buttons, and it dispatches on
        // the view id.
        View.OnClickListener clickListener =  new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reaches the activity through the view's context. A view with any other context
                // is ignored.
                if (!(view.getContext() instanceof ActAppUninstall))
                {
                    return;
                }
                UITabStripLayout tabStrip = (UITabStripLayout)((ActAppUninstall) view.getContext()).findViewById(R.id.tabStrip);
                switch (view.getId())
                {
                    case R.id.tabAll:
                        AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.AllApp");
                        if (tabStrip != null)
                        {
                            tabStrip.checkIndex(0);
                        }
                        break;
                    case R.id.tabSystem:
                        AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.SystemApp");
                        if (tabStrip != null)
                        {
                            tabStrip.checkIndex(2);
                        }
                        break;
                    case R.id.tabPersonal:
                        AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.PersonalApp");
                        if (tabStrip != null)
                        {
                            tabStrip.checkIndex(1);
                        }
                        break;
                    case R.id.cancel:
                        AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.Cancel");
                        // Cancel on the confirm bar leaves selection mode without uninstalling
                        // anything.
                        backToPrime();
                        break;
                    case R.id.uninstall:
                    {
                        AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.Uninstall");
                        // Nothing is selected, so the button does nothing.
                        if(mSelectedDesc.checkedCount == 0)
                        {
                            break;
                        }
                        // System apps are collected by sourceDir because that is what the system
                        // uninstall calls receive. Personal apps are collected by package name.
                        final List<String>  systemPkgs   = new ArrayList<>();
                        final List<String>  userPkgs     = new ArrayList<>();
                        //卸载pop显示名称时用到
                        int selAppCount = 0;
                        int sysAppCount = 0;
                        // Maps whichever key went into systemPkgs or userPkgs back to its record,
                        // so the OK handler can log sizes.
                        final TreeMap<String, AppInfo> infoByKey = new TreeMap<>();
                        //pop中显示用
                        final ArrayList<AppInfo> selected = new ArrayList<>();
                        // Scans the all list in its sorted order, so the dialog shows the selected
                        // apps largest first. Records with any other flag are never counted.
                        for(AppInfo item : mAppInfosAll)
                        {
                            mRWLock.readLock().lock();
                            if(item.flag == TYPE_SYSTEM)
                            {
                                if(mSelectedDesc.checkStates.get(item.strPackageName) == CheckStu.CHECKED)
                                {
                                    // Example: selecting personal app A and system app B gives
                                    // userPkgs [A's name], systemPkgs [B's path], selAppCount 2
                                    // and sysAppCount 1.
                                    systemPkgs.add(item.sourceDir);
                                    infoByKey.put(item.sourceDir, item);
                                    selected.add(item);
                                    ++sysAppCount;
                                    ++selAppCount;
                                }
                            }
                            else if(item.flag == TYPE_PERSONAL)
                            {
                                if(mSelectedDesc.checkStates.get(item.strPackageName) == CheckStu.CHECKED)
                                {
                                    userPkgs.add(item.strPackageName);
                                    infoByKey.put(item.strPackageName, item);
                                    selected.add(item);
                                    ++selAppCount;
                                }
                            }
                            mRWLock.readLock().unlock();
                        }
                        // checkedCount can be nonzero while no listed record is CHECKED, because
                        // PackageReceiver removes a record without touching its state. This toast
                        // covers that case.
                        if (selAppCount == 0)
                        {
                            Toast.makeText(ActAppUninstall.this, getResources().getString(R.string.ActAppUninstall_UninstallNoneSelected), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        //弹出卸载确认界面
                        final Dialog dialog = new ActCmn.ProtectedDialog(ActAppUninstall.this, R.style.NormalOkCancelDialog);
                        // Reuses a shared garbage-info popup layout, so the controls this dialog
                        // does not need are hidden below.
                        View dialogView = LayoutInflater.from(ActAppUninstall.this).inflate(R.layout.widget_pop_uninstall_garbage_info, null);
                        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT);
                        //隐藏此弹窗不需要的控件
                        dialogView.findViewById(R.id.icon).setVisibility(View.GONE);
                        // The size and count views are hidden, and the path row is hidden by
                        // hiding its parent.
                        dialogView.findViewById(R.id.size).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.count).setVisibility(View.GONE);
                        ((ViewGroup)(dialogView.findViewById(R.id.path).getParent())).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.expandMark).setVisibility(View.GONE);

                        TextView mainTxt = (TextView) dialogView.findViewById(R.id.popTitle);
                        TextView subTxt = (TextView) dialogView.findViewById(R.id.popDesc);
                        mainTxt.setText(getResources().getString(R.string.ActAppUninstall_UninstallPopTitle));
                        String strFormat;
                        // With system apps included, the text takes two counts (total and system).
                        // Otherwise it takes just the total, for example (2, 1) against (2).
                        if(sysAppCount > 0)
                        {
                            strFormat = getResources().getString(R.string.ActAppUninstall_UninstallSysAppTip);
                            subTxt.setText(String.format(strFormat, selAppCount, sysAppCount));
                        }
                        else
                        {
                            strFormat = getResources().getString(R.string.ActAppUninstall_UninstallNormalTip);
                            subTxt.setText(String.format(strFormat, selAppCount));
                        }

                        //显示选择项的列表
                        ListView listView = (ListView)dialogView.findViewById(R.id.listView);
                        listView.setDivider(null);
                        if (listView.getVisibility() != View.VISIBLE)
                        {
                            listView.setVisibility(View.VISIBLE);
                        }
                        // Read-only list of the records gathered above. It shows each app's icon
                        // and name, plus a marker for system apps.
                        listView.setAdapter(new BaseAdapter()
                        {
                            private WeakReference<ActAppUninstall> activityRef;
                            {
                                activityRef = new WeakReference<>(ActAppUninstall.this);
                            }

                            @Override
                            public int getCount()
                            {
                                return selected.size();
                            }

                            @Override
                            public Object getItem(int position)
                            {
                                return selected.get(position);
                            }

                            @Override
                            public long getItemId(int position)
                            {
                                return position;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent)
                            {
                                // Returns null when the activity has been collected, or for a
                                // position past the end of the list.
                                ActAppUninstall activity = activityRef.get();
                                if(activity == null)
                                {
                                    return null;
                                }
                                if(position >= getCount())
                                {
                                    return null;
                                }
                                VHolder holder;

                                if(convertView == null)
                                {
                                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_app_uninstall_dialog, null);
                                    holder = new VHolder();
                                    holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                                    holder.nameView = (TextView) convertView.findViewById(R.id.text1);
                                    holder.nameView.setTextColor(getResources().getColor(R.color.text_secondary));
                                    holder.flagView = (TextView) convertView.findViewById(R.id.text2);
                                    convertView.setTag(holder);
                                }
                                else
                                {
                                    holder = (VHolder)convertView.getTag();
                                }

                                // getItem returns elements of selected, which only holds AppInfo
                                // records, so this branch binds every row.
                                if (getItem(position) instanceof AppInfo)
                                {
                                    AppInfo item = (AppInfo) getItem(position);
                                    holder.flagView.setVisibility(item.flag == TYPE_SYSTEM ? View.VISIBLE : View.GONE);
                                    holder.nameView.setText(item.strShowName);
                                    holder.iconView.setImageDrawable(item.icon);
                                }
                                return convertView;
                            }

                            class VHolder
                            {
                                ImageView iconView;
                                TextView  nameView;
                                TextView  flagView;
                            }
                        });

                        Button positiveButton = (Button)dialogView.findViewById(R.id.popPositive);
                        Button negativeButton = (Button)dialogView.findViewById(R.id.popNegative);
                        positiveButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View button)
                            {
                                // The dialog is closed first. The uninstall calls are
                                // asynchronous, and both groups are sent when both are non-empty.
                                dialog.cancel();
                                if(systemPkgs.size() > 0)
                                {
                                    // One package uses the single-app call and several use the
                                    // batch call. In both cases each app's size is logged both
                                    // overall and per category.
                                    if (systemPkgs.size() == 1)
                                    {
                                        AppInfo appInfo = infoByKey.get(systemPkgs.get(0));
                                        AppMgr.uninstallSystemAppAsync(ActAppUninstall.this, systemPkgs.get(0));
                                        AppMain.getInstance().getStat().ranger("AppUninstall.Uninstall", appInfo.occupancySize);
                                        AppMain.getInstance().getStat().ranger("AppUninstall.UninstallSys", appInfo.occupancySize);
                                    }
                                    else
                                    {
                                        // The statistics recorded here are attempts. Successes are
                                        // counted separately when PackageReceiver sees the
                                        // removal.
                                        AppMgr.uninstallSystemAppAsyncBatch(ActAppUninstall.this, systemPkgs);
                                        for (String item : systemPkgs)
                                        {
                                            AppInfo appInfo = infoByKey.get(item);
                                            AppMain.getInstance().getStat().ranger("AppUninstall.Uninstall", appInfo.occupancySize);
                                            AppMain.getInstance().getStat().ranger("AppUninstall.UninstallSys", appInfo.occupancySize);
                                        }
                                    }
                                }
                                if(userPkgs.size() > 0)
                                {
                                    if (userPkgs.size() == 1)
                                    {
                                        AppInfo appInfo = infoByKey.get(userPkgs.get(0));
                                        AppMgr.uninstallUserAppAsync(ActAppUninstall.this, userPkgs.get(0));
                                        AppMain.getInstance().getStat().ranger("AppUninstall.Uninstall", appInfo.occupancySize);
                                        AppMain.getInstance().getStat().ranger("AppUninstall.UninstallPersonal", appInfo.occupancySize);
                                    }
                                    else
                                    {
                                        AppMgr.uninstallUserAppAsyncBatch(ActAppUninstall.this, userPkgs);
                                        for (String item : userPkgs)
                                        {
                                            AppInfo appInfo = infoByKey.get(item);
                                            AppMain.getInstance().getStat().ranger("AppUninstall.Uninstall", appInfo.occupancySize);
                                            AppMain.getInstance().getStat().ranger("AppUninstall.UninstallPersonal", appInfo.occupancySize);
                                        }
                                    }
                                }
                                // Selection mode ends as soon as the requests are sent. The rows
                                // themselves disappear only once removal broadcasts arrive.
                                backToPrime();
                            }
                        });
                        // Cancelling only closes the dialog; the selection is kept.
                        negativeButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialog.cancel();
                            }
                        });

                        // The dialog is fixed to the pop width dimension and wraps its content
                        // height.
                        dialog.setContentView(dialogView, param);
                        dialog.show();
                        break;
                    }
                }
            }
        };
        // The tab labels do not switch on their own; they call checkIndex, which fires the
        // callback registered above.
        findViewById(R.id.tabAll).setOnClickListener(clickListener);
        findViewById(R.id.tabPersonal).setOnClickListener(clickListener);
        findViewById(R.id.tabSystem).setOnClickListener(clickListener);

        // The buttons are looked up inside the confirm bar, so the ids resolve within that
        // container.
        findViewById(R.id.confirmLayout).findViewById(R.id.cancel).setOnClickListener(clickListener);
        findViewById(R.id.confirmLayout).findViewById(R.id.uninstall).setOnClickListener(clickListener);

        ListView listView = (ListView)findViewById(R.id.listView);
        // The adapter starts with its own empty list until the switch below points it at one of
        // the shared lists.
        MAdapter adapter = new MAdapter(ActAppUninstall.this);

        // Both data-set events are queued through sendNotify, so updateContent runs after the
        // current notify call returns, on the handler's thread.
        mDataSetObserver = new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                sendNotify(new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        updateContent();
                    }
                });
            }

            @Override
            public void onInvalidated()
            {
                super.onInvalidated();
                sendNotify(new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        updateContent();
                    }
                });
            }
        };
        // Registered before setAdapter. Every notifyDataSetChanged, whether from a toggle, a
        // reset, an insertion or a removal, therefore reaches updateContent.
        adapter.registerDataSetObserver(mDataSetObserver);

        listView.setAdapter(adapter);
        // Links the adapter to the list for the tab that is already selected. The index callback
        // could not do this earlier because the adapter did not exist.
        switch (tabStrip.getCurIndex())
        {
            case 0:
                adapter.appInfos = mAppInfosAll;
                break;
            case 1:
                adapter.appInfos = mAppInfosPersonal;
                break;
            case 2:
                adapter.appInfos = mAppInfosSystem;
                break;
            default:
                break;
        }

        // Loading starts only after the adapter is wired, because each result is added through it.
        getAppInfo(adapter);
    }

    /**
     * Registers a callback with AppInfoGetter that fires once per app. Each record is handed to
     * the handler's thread, where it is added to the lists. onDestroy clears these callbacks.
     */
    private void getAppInfo(final MAdapter adapter)
    {
        AppInfoGetter.getInstance().getApkInfo(new AppInfoGetter.AppInfoCallBack()
        {
            @Override
            public void onCallBack(final AppInfo info)
            {
                sendNotify(new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        // This application's own package is never listed, so it cannot be offered
                        // for uninstall.
                        if(AppMain.getInstance().getPackageName().compareTo(info.strPackageName) == 0)
                            return;
                        try
                        {
                            // Takes the write lock because checkStates is updated here. The lists
                            // change under the same lock.
                            mRWLock.writeLock().lock();
                            mAppInfosAll.add(info);
                            // The whole list is re-sorted after each addition, so the order is
                            // always by size descending, whatever order the records arrive in.
                            sortListData(mAppInfosAll);
                            // New apps start in normal mode. This applies even while a selection
                            // is in progress, so such a row shows its action button.
                            mSelectedDesc.checkStates.put(info.strPackageName, CheckStu.INVALID);
                            // Records with an unknown flag go only into the all list.
                            if(info.flag == TYPE_PERSONAL)
                            {
                                mAppInfosPersonal.add(info);
                                sortListData(mAppInfosPersonal);
                            }
                            else if(info.flag == TYPE_SYSTEM)
                            {
                                mAppInfosSystem.add(info);
                                sortListData(mAppInfosSystem);
                            }
                            // Redraws the rows and, through the observer, refreshes the
                            // empty-state message.
                            adapter.notifyDataSetChanged();
                        }
                        finally
                        {
                            mRWLock.writeLock().unlock();
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds each record to a row, keeping per-row view references in VHolder. The listeners are
     * re-attached on every bind, because a recycled row must act on its current record.
     */
    private class MAdapter extends BaseAdapter
    {
        /**
         * Replaced by reference with one of the activity's lists. This initial list is used only
         * until findViews assigns a shared one.
         */
        ArrayList<AppInfo> appInfos = new ArrayList<>();
        WeakReference<ActAppUninstall> activityRef;

        MAdapter(ActAppUninstall activity)
        {
            activityRef = new WeakReference<ActAppUninstall>(activity);
        }

        @Override
        public int getCount()
        {
            // Counts whichever list is currently assigned, so it follows tab switches and
            // removals.
            return appInfos.size();
        }

        @Override
        public Object getItem(int i)
        {
            return appInfos.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup)
        {
            // A weak reference lets a late bind find the activity gone and return null instead of
            // inflating.
            final ActAppUninstall activity = activityRef.get();
            if(activity == null)
            {
                return null;
            }
            // Guards a stale position after the list shrank, for example when a removal broadcast
            // arrives mid-layout.
            if(i >= getCount())
            {
                return null;
            }
            VHolder holder;
            // Inflates only when no recycled row is offered; otherwise the holder stored in the
            // tag is reused.
            if(view == null)
            {
                view = LayoutInflater.from(activity).inflate(R.layout.item_app_uninstall, null);
                holder = new VHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.nameView = (TextView)  view.findViewById(R.id.text1);
                holder.descView = (TextView)  view.findViewById(R.id.text2);
                holder.sizeView = (TextView)  view.findViewById(R.id.size);
                holder.actionView = (TextView)view.findViewById(R.id.action);
                holder.checkBox = (UICheckBox)view.findViewById(R.id.checkbox);
                view.setTag(holder);
            }
            else
            {
                holder = (VHolder) view.getTag();
            }
            // Captured by the listeners below, so each handler acts on the record bound at the
            // time of the bind.
            final AppInfo appInfo = (AppInfo)getItem(i);

            holder.iconView.setImageDrawable(appInfo.icon);
            holder.nameView.setText(appInfo.strShowName);

            // Gives the checkbox the list it scrolls in; UICheckBox's use of it is not shown here.
            holder.checkBox.setParentScrollableView((ListView)findViewById(R.id.listView));
            holder.sizeView.setText(Cmn.getStorageSize(appInfo.occupancySize, true));
            // A zero size is hidden rather than shown as a formatted zero.
            if(appInfo.occupancySize == 0)
            {
                holder.sizeView.setVisibility(View.GONE);
            }
            else
            {
                holder.sizeView.setVisibility(View.VISIBLE);
            }
            // The critical-app notice is INVISIBLE rather than GONE when not needed, so it keeps
            // its space and rows stay aligned.
            if(appInfo.isCritical)
            {
                holder.descView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.descView.setVisibility(View.INVISIBLE);
            }

            try
            {
                mRWLock.readLock().lock();
                // The state picks the row mode: INVALID shows the action button, and the other two
                // states show the checkbox ticked or clear. A missing entry matches none of the
                // branches and leaves the recycled row as it was.
                if(mSelectedDesc.checkStates.get(appInfo.strPackageName) == CheckStu.INVALID)
            {
                holder.actionView.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
            }
            else if(mSelectedDesc.checkStates.get(appInfo.strPackageName) == CheckStu.UNCHECKED)
            {
                holder.actionView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(false);
            }
            else if(mSelectedDesc.checkStates.get(appInfo.strPackageName) == CheckStu.CHECKED)
            {
                holder.actionView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(true);
            }
            }
            finally {
                mRWLock.readLock().unlock();
            }

            // Single-app uninstall from the row's action button. It opens a confirm dialog with
            // the app's name and icon.
            holder.actionView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.UninstallDialog");
                    // System apps need root, so without it a toast is shown and no dialog opens.
                    if(!AppMgr.getRootAccessRight() && appInfo.flag == TYPE_SYSTEM)
                    {
                        Toast.makeText(activity, getResources().getString(R.string.ActAppUninstall_UninstallNoRootAccess), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Uses the plain OK/cancel popup layout. Its icon view is shown only when the
                    // record has an icon and the view is not already visible.
                    final Dialog dialog = new ActCmn.ProtectedDialog(activity, R.style.NormalOkCancelDialog);
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.widget_pop_normal_ok_cancel, null);

                    ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(activity.getResources().getDimensionPixelOffset(R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView mainTxt = (TextView) dialogView.findViewById(R.id.popTitle);
                    TextView subTxt = (TextView) dialogView.findViewById(R.id.popDesc);
                    mainTxt.setText(appInfo.strShowName);
                    ImageView imageView = (ImageView)dialogView.findViewById(R.id.icon);
                    if(appInfo.icon != null && imageView.getVisibility() != View.VISIBLE)
                    {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(appInfo.icon);
                    }
                    subTxt.setText(activity.getResources().getString(R.string.ActAppUninstall_UninstallPopTitle));

                    Button positiveButton = (Button) dialogView.findViewById(R.id.popPositive);
                    Button negativeButton = (Button) dialogView.findViewById(R.id.popNegative);
                    positiveButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.UninstallDialogOk");
                            dialog.cancel();
                            // System apps are removed by sourceDir and personal ones by package
                            // name, matching the batch path. The row stays until the removal
                            // broadcast arrives.
                            if(appInfo.flag == TYPE_SYSTEM)
                            {
                                AppMgr.uninstallSystemAppAsync(activity, appInfo.sourceDir);
                                AppMain.getInstance().getStat().ranger("AppUninstall.Uninstall", appInfo.occupancySize);
                                AppMain.getInstance().getStat().ranger("AppUninstall.UninstallSys", appInfo.occupancySize);
                            } else if(appInfo.flag == TYPE_PERSONAL)
                            {
                                AppMgr.uninstallUserAppAsync(activity, appInfo.strPackageName);
                                AppMain.getInstance().getStat().ranger("AppUninstall.Uninstall", appInfo.occupancySize);
                                AppMain.getInstance().getStat().ranger("AppUninstall.UninstallPersonal", appInfo.occupancySize);
                            }
                            else
                            {
                                // A record whose flag is neither type is not uninstalled; the
                                // dialog has already closed.
                                return;
                            }
                        }
                    });
                    negativeButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.UninstallDialogCancel");
                            dialog.cancel();
                        }
                    });

                    dialog.setContentView(dialogView, param);
                    dialog.show();
                }
            });

            // Toggles this app in selection mode. INVALID (normal mode) matches neither branch, so
            // only the label text is refreshed.
            holder.checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        mRWLock.writeLock().lock();
                        // Going from UNCHECKED to CHECKED is refused for a system app without
                        // root; it stays UNCHECKED and a toast explains why.
                        if(mSelectedDesc.checkStates.get(appInfo.strPackageName) == CheckStu.UNCHECKED)
                        {
                            AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.Select");
                            if(!AppMgr.getRootAccessRight() && appInfo.flag == TYPE_SYSTEM)
                            {
                                Toast.makeText(activity, getResources().getString(R.string.ActAppUninstall_UninstallNoRootAccess), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                mSelectedDesc.checkStates.put(appInfo.strPackageName, CheckStu.CHECKED);
                                ++mSelectedDesc.checkedCount;
                            }
                        }
                        else if(mSelectedDesc.checkStates.get(appInfo.strPackageName) == CheckStu.CHECKED)
                        {
                            // The count is decreased together with the state change, keeping it in
                            // line with the number of CHECKED entries.
                            AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.UnSelect");
                            mSelectedDesc.checkStates.put(appInfo.strPackageName, CheckStu.UNCHECKED);
                            --mSelectedDesc.checkedCount;
                        }
                        ((TextView)findViewById(R.id.confirmLayout).findViewById(R.id.uninstall)).setText(
                                String.format(activity.getResources().getString(R.string.ActAppUninstall_doUninstall), mSelectedDesc.checkedCount));
                    }
                    finally
                    {
                        // The label is rewritten while the lock is still held, so it shows the
                        // count just written.
                        mRWLock.writeLock().unlock();
                    }
                    // Rebinds the rows so the checkbox reflects the new state; this also triggers
                    // updateContent through the observer.
                    notifyDataSetChanged();
                }
            });

            // Long-press enters selection mode, but only when nothing is checked. It returns true
            // in every case, so the row's normal click does not also fire.
            view.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.LongCLickedSelect");
                    try
                    {
                        mRWLock.writeLock().lock();
                        // With at least one app already checked, a long press changes nothing
                        // except the redraw.
                        if(mSelectedDesc.checkedCount == 0)
                        {
                            // Only a row that is still INVALID starts a new selection. If the mode
                            // is already on with zero checked, the bar is simply shown again.
                            if(mSelectedDesc.checkStates.get(appInfo.strPackageName) == CheckStu.INVALID)
                            {
                                boolean bRes = AppMgr.getRootAccessRight();
                                // The pressed app becomes CHECKED with a count of 1. A system app
                                // without root becomes UNCHECKED instead, so the bar opens showing
                                // 0.
                                if(appInfo.flag == TYPE_SYSTEM)
                                {
                                    if(!bRes)
                                    {
                                        mSelectedDesc.checkStates.put(appInfo.strPackageName, CheckStu.UNCHECKED);
                                    }
                                    else
                                    {
                                        mSelectedDesc.checkStates.put(appInfo.strPackageName, CheckStu.CHECKED);
                                        mSelectedDesc.checkedCount ++;
                                    }
                                }
                                else
                                {
                                    mSelectedDesc.checkStates.put(appInfo.strPackageName, CheckStu.CHECKED);
                                    mSelectedDesc.checkedCount ++;
                                }
                                // Every other package becomes UNCHECKED. This switches all rows to
                                // checkbox mode, with only the pressed one possibly ticked.
                                for (Map.Entry entry : mSelectedDesc.checkStates.entrySet())
                                {
                                    if(((String)entry.getKey()).compareTo(appInfo.strPackageName) != 0)
                                        mSelectedDesc.checkStates.put((String)entry.getKey(), CheckStu.UNCHECKED);
                                }
                            }
                            // Showing the confirm bar is what marks selection mode for onKeyUp and
                            // backToPrime.
                            findViewById(R.id.confirmLayout).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.confirmLayout).findViewById(R.id.uninstall)).setText(
                                    String.format(activity.getResources().getString(R.string.ActAppUninstall_doUninstall), mSelectedDesc.checkedCount));
                        }
                    }
                    finally
                    {
                        mRWLock.writeLock().unlock();
                    }
                    notifyDataSetChanged();
                    // Returning true marks the long press as consumed.
                    return true;
                }
            });

            // Same toggle as the checkbox listener, so a tap anywhere on the row selects or clears
            // it. In normal mode it only refreshes the label.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        mRWLock.writeLock().lock();
                        // Same rule as the checkbox: a system app without root cannot be checked.
                        if(mSelectedDesc.checkStates.get(appInfo.strPackageName) == CheckStu.UNCHECKED)
                        {
                            AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.Select");
                            if(!AppMgr.getRootAccessRight() && appInfo.flag == TYPE_SYSTEM)
                            {
                                Toast.makeText(activity, getResources().getString(R.string.ActAppUninstall_UninstallNoRootAccess), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                mSelectedDesc.checkStates.put(appInfo.strPackageName, CheckStu.CHECKED);
                                ++mSelectedDesc.checkedCount;
                            }
                        }
                        else if(mSelectedDesc.checkStates.get(appInfo.strPackageName) == CheckStu.CHECKED)
                        {
                            AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.UnSelect");
                            mSelectedDesc.checkStates.put(appInfo.strPackageName, CheckStu.UNCHECKED);
                            --mSelectedDesc.checkedCount;
                        }
                        ((TextView)findViewById(R.id.confirmLayout).findViewById(R.id.uninstall)).setText(
                                String.format(activity.getResources().getString(R.string.ActAppUninstall_doUninstall), mSelectedDesc.checkedCount));
                    }
                    finally
                    {
                        mRWLock.writeLock().unlock();
                    }
                    // Redraws outside the lock, because the rebinding takes the read lock.
                    notifyDataSetChanged();
                }
            });
            return view;
        } /*end of getView*/

        /**
         * View references for one main-list row, stored in the row's tag.
         */
        class VHolder
        {
            ImageView   iconView;
            TextView    nameView;
            TextView    sizeView;
            TextView    descView;
            TextView    actionView;
            UICheckBox  checkBox;
        }
    }

    /**
     * The back control in the caption finishes the activity, and the title is set to the uninstall
     * label.
     */
    private void initCaption()
    {
        View caption    = findViewById(R.id.caption);
        View backLay    = caption.findViewById(R.id.back);
        TextView idxTxt = (TextView)caption.findViewById(R.id.indexTxt);
        backLay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppMain.getInstance().getStat().counter("UI.Click.ActAppUninstall.Back");
                ActAppUninstall.this.finish();
            }
        });
        idxTxt.setText(getResources().getString(R.string.content_list_action_uninstall_app));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the layout must be set before the caption and views are looked up, and
        // findViews starts loading data through the adapter it installs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_app_uninstall);
        initCaption();
        findViews();
        // The null check prevents a second registration of the receiver for this instance.
        if(mPkgReceiver == null)
        {
            mPkgReceiver = new PackageReceiver(ActAppUninstall.this);
            IntentFilter intentFilter = new IntentFilter();
            // The filter also includes additions; PackageReceiver ignores them. The package data
            // scheme is needed for package broadcasts to match.
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addDataScheme("package");
            registerReceiver(mPkgReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The receiver is unregistered and cleared so no removal can be handled on a destroyed
        // activity.
        super.onDestroy();
        if(mPkgReceiver != null)
        {
            unregisterReceiver(mPkgReceiver);
            mPkgReceiver = null;
        }
        // Detaches the observer from the adapter that is still set on the list.
        if(mDataSetObserver != null)
        {
            ListView listView = (ListView)findViewById(R.id.listView);
            MAdapter adapter = (MAdapter)listView.getAdapter();
            if(adapter != null)
            {
                adapter.unregisterDataSetObserver(mDataSetObserver);
            }
        }
        // Stops AppInfoGetter from delivering more records to this activity's callbacks.
        AppInfoGetter.getInstance().clearCallBacks();
    }

    /**
     * Static, so it holds no reference to the activity. The Notify objects it runs may still reach
     * the activity through their own closures.
     */
    private static class InternalHandler extends Handler
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            // The base dispatch still runs first, so callbacks and handleMessage keep their usual
            // behaviour.
            super.dispatchMessage(msg);
            // Any message carrying a Notify gets its onNotify run on this handler's thread.
            if (msg.obj != null && msg.obj instanceof ActCmn.Notify)
            {
                ((ActCmn.Notify)msg.obj).onNotify();
            }
        }
    }

    /**
     * Queues the callback at the end of the handler's queue, so it runs after work already posted.
     * A recycled Message is used rather than a new one.
     */
    private void sendNotify(final ActCmn.Notify obj)
    {
        Message msg = Message.obtain();
        msg.obj = obj;
        m_h.sendMessage(msg);
    }

    /**
     * Sorts by occupancySize, largest first. Collections.sort is stable, so equal sizes keep their
     * existing order; for example, sizes 5, 20 and 10 become 20, 10, 5.
     */
    private void sortListData(ArrayList<AppInfo> list)
    {
        Collections.sort(list, new Comparator<AppInfo>()
        {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs)
            {
                // The comparison avoids subtracting the longs, so large sizes cannot overflow the
                // int result.
                if (lhs.occupancySize > rhs.occupancySize)
                {
                    return -1;
                }
                else if (lhs.occupancySize < rhs.occupancySize)
                {
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * Shows the list when the current adapter has items, and otherwise a message naming the empty
     * tab.
     */
    private void updateContent()
    {
        UITabStripLayout tabStrip = (UITabStripLayout)findViewById(R.id.tabStrip);
        ListView listView = (ListView)findViewById(R.id.listView);
        MAdapter adapter = (MAdapter)listView.getAdapter();
        // Reads the adapter's current list, so the empty message follows tab switches and
        // removals.
        if(adapter.getCount() == 0)
        {
            listView.setVisibility(View.GONE);
            TextView noAppTxt = (TextView)findViewById(R.id.noAppTxt);
            String strFmt = getResources().getString(R.string.ActAppUninstall_NoApp);
            // Stays empty if the strip reports an index outside 0 to 2, and the format then
            // receives an empty name.
            String strTypeName = "";
            switch (tabStrip.getCurIndex())
            {
                case 0:   strTypeName = getResources().getString(R.string.ActAppUninstall_All);break;
                case 1:   strTypeName = getResources().getString(R.string.ActAppUninstall_Personal);break;
                case 2:   strTypeName = getResources().getString(R.string.ActAppUninstall_System);break;
            }
            noAppTxt.setText(String.format(strFmt, strTypeName));
            noAppTxt.setVisibility(View.VISIBLE);

        }
        else
        {
            listView.setVisibility(View.VISIBLE);
            findViewById(R.id.noAppTxt).setVisibility(View.GONE);
        }
    }

    /**
     * Back key handling: in selection mode it returns to normal mode; otherwise it closes the
     * activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            // The confirm bar is visible exactly while selection mode is shown.
            if(findViewById(R.id.confirmLayout).getVisibility() == View.VISIBLE)
            {
                backToPrime();
            }
            else
            {
                ActAppUninstall.this.finish();
            }
        }
        // Returns true for every key, so no key-up reaches the superclass handler.
        return true;
    }
}
