/*
 * Runs a junk scan on screen, lets the user choose which of the found items to remove, then runs
 * the removal and shows its progress. onCreate starts a scan task on the shared Engine.
 * EngineScanCallBack turns the scan's result deltas into the Group and Child rows of
 * JunkCleanAdapter. The clean button hands the kept ScanResult to a clean task, and
 * EngineCleanCallBack tells the engine which groups and items the user kept, then takes rows away
 * as they are reported cleaned. The callbacks make their screen and adapter changes inside
 * ActCmn.Notify objects posted through one Handler, so those changes run in send order on the
 * thread that built the activity.
 */
package com.lorsalix.cleanmaster.Act.junkClean;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.CallBack;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Engine;
import com.lorsalix.cleanmaster.Engine.Garbage.Garbage;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageFile;
import com.lorsalix.cleanmaster.Engine.Garbage.GarbageGroup;
import com.lorsalix.cleanmaster.Engine.Param.CleanParam;
import com.lorsalix.cleanmaster.Engine.Param.Param;
import com.lorsalix.cleanmaster.Engine.Param.ScanParam;
import com.lorsalix.cleanmaster.Engine.Result.CleanResult;
import com.lorsalix.cleanmaster.Engine.Result.Result;
import com.lorsalix.cleanmaster.Engine.Result.ScanResult;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICheckBox;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIStorageSizeTextView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress.UIGradientProgressView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.stickyHeaderExpandableListView.WrapperExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Task IDs are -1 whenever no task of that kind is held. Click handlers, stopAllRunningTask and
 * each callback's onEnd reset them, so every cancel path checks for -1 first.
 */
public class ActJunkClean extends ActivityEx
{
    /**
     * The handler is created in a field initializer, so it is bound to the looper of the thread
     * that constructs the activity. Messages leave its queue in the order they were sent. The
     * callbacks depend on that order, for example so that a group is added before the items that
     * look it up.
     */
    private static class InternalHandler extends Handler
    {
        @Override
        public void dispatchMessage( Message msg )
        {
            super.dispatchMessage( msg );

            // The instanceof test also rejects a null obj. Any other message is only dispatched
            // normally.
            if( msg.obj!=null && msg.obj instanceof ActCmn.Notify )
            {
                ActCmn.Notify notify = (ActCmn.Notify)msg.obj;
                notify.onNotify();
            }
        }
    }

    /**
     * Created in onCreate before the scan starts, so every notify from a callback finds it set.
     */
    private JunkCleanAdapter            mJunkCleanAdapter;

    /**
     * The latest scan result, assigned from a notify. In each onResultChanged that notify is sent
     * before the row notifies, so once any row exists this field is set. Row views and the detail
     * dialog read file data from it under its own lock, and the clean task is given it as input.
     */
    private ScanResult                  mScanResult;
    /**
     * Single instances, so the object registered before a task is the same one unregistered in
     * stopAllRunningTask or in onEnd.
     */
    private EngineScanCallBack          mEngineScanCallBack    = new EngineScanCallBack();
    private EngineCleanCallBack         mEngineCleanCallBack   = new EngineCleanCallBack();
    /**
     * Set from engine.execute when the user confirms the clean. The pause toggle ignores clicks
     * while this is negative.
     */
    private int                         mEngineCleanTaskID     = -1;
    private int                         mEngineScanTaskID      = -1;
    /**
     * Turned on by each task's onBegin and off by the scan's onEnd. While it is on, the banner and
     * the group sizes move through setNumberAnimation instead of jumping with setNumber.
     */
    private boolean                     mAniStorageSize        = false;
    /**
     * Total bytes of the CHECKED items. File deltas change it only for items that are still
     * checked, and clicks add or subtract whole item sizes. The clean button refuses to start
     * while it is zero or below.
     */
    private long                        mSelectedLSize         =  0;

    /**
     * Every notify goes through this handler, so each screen change runs on the handler's thread.
     */
    private InternalHandler             m_h                    = new InternalHandler();

    /**
     * Blocks the constructing thread, polling every 10 ms, until the engine reports no task
     * running, so the scan that onCreate starts does not overlap an earlier task. If AppMain or
     * its engine is null there is nothing to wait for and construction goes on at once.
     */
    public ActJunkClean()
    {
        // 等待引擎中正在运行的任务结束
        AppMain amain = AppMain.getInstance();
        if( amain!=null )
        {
            Engine engine = amain.getEngine();
            if(engine!=null)
            {
                while(engine.hasTaskRunning())
                {
                    try
                    {
                        // An interrupt ends the sleep early. It is caught, logged, and the loop
                        // keeps polling.
                        Thread.sleep(10);
                    }
                    catch (Exception e)
                    {
                        Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                    }
                }
            }
        }
    }

    /**
     * Wires the caption. Back records a stat, stops both tasks and finishes. The action text opens
     * ActHistoricalOccupancy and is shown only when the engine history has at least one node.
     */
    private void initCaption()
    {
        findViewById(R.id.caption).findViewById(R.id.back).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AppMain.getInstance().getStat().counter("UI.Click.ActJunkClean.Back");
                        // Stopping before finish leaves neither callback registered with the
                        // shared engine once this screen closes.
                        stopAllRunningTask();
                        finish();
                    }
                }
        );

        TextView txtTitle       = (TextView)findViewById( R.id.caption ).findViewById( R.id.indexTxt );
        txtTitle.setText( getResources().getString(R.string.content_list_action_junk_clean) );

        // The link is wired whether or not it ends up visible. Its visibility is chosen below from
        // the engine history.
        TextView txtAction      = (TextView)findViewById( R.id.action );
        txtAction.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AppMain.getInstance().getStat().counter("UI.Click.ActJunkClean.ActHistoricalOccupancy");

                        Intent i = new Intent( ActJunkClean.this, ActHistoricalOccupancy.class );
                        startActivity( i );
                    }
                }
        );

        // Assumes the engine and its history exist. An empty node list sets the action to GONE, so
        // it takes no space in the caption.
        if( AppMain.getInstance().getEngine().getHistory().nodes.size()>0 )
        {
            findViewById( R.id.action ).setVisibility(View.VISIBLE);

            txtAction.setText( getResources().getString(
                    R.string.ActJunkClean_History ) );
        }
        else
        {
            findViewById( R.id.action ).setVisibility(View.GONE);
        }
    }

    /**
     * Can be called from the engine's threads. sendMessage only enqueues the pooled Message, and
     * InternalHandler runs the notify later on its own thread.
     */
    private void sendNotify( ActCmn.Notify notify )
    {
        Message msg = Message.obtain();
        msg.obj = notify;
        m_h.sendMessage( msg );
    }

    /**
     * Cancels whichever task IDs are held and sets them to -1, then unregisters both callbacks
     * even if no task was held. This lets back click, onKeyUp and onDestroy all call it, one after
     * another, without error.
     */
    private void stopAllRunningTask()
    {
        Engine engine = AppMain.getInstance().getEngine();

        if( mEngineScanTaskID!=-1 )
        {
            engine.cancel( mEngineScanTaskID );
            mEngineScanTaskID = -1;
        }
        engine.unregistCallBack( mEngineScanCallBack );

        if( mEngineCleanTaskID!=-1 )
        {
            engine.cancel( mEngineCleanTaskID );
            mEngineCleanTaskID = -1;
        }
        engine.unregistCallBack( mEngineCleanCallBack );
    }

    /**
     * Order matters: layout, caption, adapter and listeners are set up first and the scan task
     * starts last. Every notify the scan posts then finds the views and adapter it touches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.act_junk_clean );

        initCaption();

        // The detail dialog keeps its expand state in this flag. Clearing it here makes the
        // dialog's file list start collapsed.
        Setting.getInstance().setBoolean("ScanResultPopExpanded", false);

        // Each time the banner number changes, the unit label is recomputed from that same number,
        // so number and unit stay matched while the size animates.
        final View banner = findViewById( R.id.banner );
        ((UIStorageSizeTextView)banner.findViewById(R.id.count)).setChangeListener(
                new UIStorageSizeTextView.OnChangeListener()
                {
                    @Override
                    public void onChange(long number)
                    {
                        TextView unit = (TextView)banner.findViewById(R.id.unit);
                        unit.setText( Cmn.getStorageUnit(number) );
                    }
                }
        );

        // The list sees the adapter only through WrapperExpandableListAdapter. The activity keeps
        // the inner adapter so that it can edit groups and call notifyDataSetChanged on it
        // directly.
        UIStickyHeaderExpandableListView exListView = (UIStickyHeaderExpandableListView) findViewById(R.id.expandableListView);
        mJunkCleanAdapter = new JunkCleanAdapter( this );
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(mJunkCleanAdapter);
        exListView.setAdapter(wrapperAdapter);

        final View cleanView = findViewById( R.id.cleanActView );
        // Counts the checked items to fill a confirmation dialog. Only that dialog's positive
        // button starts the clean task.
        cleanView.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppMain.getInstance().getStat().counter("UI.Click.ActJunkClean.Clean");

                        // Zero or a negative total means nothing is selected. A toast is shown and
                        // no dialog opens.
                        if( mSelectedLSize<=0 )
                        {
                            Toast toast = Toast.makeText( ActJunkClean.this, R.string.Tip_ScanNoGarbageSelected, Toast.LENGTH_SHORT );
                            toast.show();
                            return;
                        }

                        // A new dialog per click. Its content is set and it is shown at the end of
                        // this handler, after both buttons are wired.
                        final ActCmn.ProtectedDialog dialog = new ActCmn.ProtectedDialog(ActJunkClean.this, R.style.NormalOkCancelDialog );

                        View popView = LayoutInflater.from(ActJunkClean.this).inflate( R.layout.widget_pop_normal_ok_cancel, null );
                        TextView popTitle = (TextView)popView.findViewById( R.id.popTitle );
                        TextView popDesc = (TextView)popView.findViewById( R.id.popDesc );

                        // The figures are recounted from each item's checkedMode at click time
                        // rather than taken from mSelectedLSize. A critical item counts toward
                        // both totals. Example: checked items of 100, 200 and 300 bytes, where the
                        // 200 one is critical, give 3 items, 600 bytes and 1 critical.
                        long lCriticalSize = 0;
                        long lSelectSize = 0;
                        int nCriticalCount = 0;
                        int nSelectCount = 0;
                        Iterator< JunkCleanAdapter.Group > iterGroup = mJunkCleanAdapter.mGroupList.iterator();
                        while( iterGroup.hasNext() )
                        {
                            JunkCleanAdapter.Group group = iterGroup.next();
                            Iterator< JunkCleanAdapter.Child > iterChild = group.listChild.iterator();
                            while( iterChild.hasNext() )
                            {
                                JunkCleanAdapter.Child child = iterChild.next();
                                if( child.checkedMode== JunkCleanAdapter.Base.CheckedMode.CHECKED )
                                {
                                    nSelectCount++;
                                    lSelectSize += child.lSize;
                                    if( child.bCritical )
                                    {
                                        nCriticalCount ++;
                                        lCriticalSize += child.lSize;
                                    }
                                }
                            }
                        }

                        String str = getResources().getString(R.string.ActJunkClean_CarefullyTipDesc);
                        String sCritical = String.valueOf( nCriticalCount );
                        String sChecked = String.valueOf( nSelectCount );
                        String sErSize = Cmn.getStorageSize(lCriticalSize, true);
                        String sSelSize = Cmn.getStorageSize(lSelectSize, true);
                        // The format string receives the checked count, the formatted selected
                        // size and the critical count, in that order.
                        String sMsg = String.format( str, sChecked, sSelSize, sCritical );

                        // Each value is coloured from the first place indexOf finds it in the
                        // message to the end of that match.
                        SpannableString sb = new SpannableString( sMsg );
                        ForegroundColorSpan fcs1 = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary ));
                        ForegroundColorSpan fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary ));
                        ForegroundColorSpan fcs3 = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary ));
                        sb.setSpan(fcs1, sMsg.indexOf(sChecked), sMsg.indexOf(sChecked) + sChecked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(fcs2, sMsg.indexOf(sSelSize), sMsg.indexOf(sSelSize) + sSelSize.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(fcs3, sMsg.indexOf(sCritical), sMsg.indexOf(sCritical) + sCritical.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        popDesc.setText( sb );

                        Button popPos = (Button)popView.findViewById( R.id.popPositive );
                        Button popNeg = (Button)popView.findViewById( R.id.popNegative );
                        popPos.setText( getResources().getString(R.string.ActJunkClean_Clean) );
                        popNeg.setText( getResources().getString(R.string.ActJunkClean_NoClean) );

                        // Registers the clean callback before execute, as the scan does before its
                        // task. The returned ID is kept for the pause toggle and for
                        // stopAllRunningTask.
                        popPos.setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        AppMain.getInstance().getStat().counter("UI.Click.ActJunkClean.CleanEnsure");

                                        Engine engine = AppMain.getInstance().getEngine();

                                        engine.registCallBack( mEngineCleanCallBack );
                                        CleanParam param = new CleanParam();
                                        param.scanres = mScanResult;
                                        mEngineCleanTaskID = engine.execute( param );

                                        // The clean button stays hidden for the rest of this
                                        // screen. The stop view becomes the pause control instead.
                                        cleanView.setVisibility( View.GONE );
                                        dialog.cancel();

                                        ((TextView)findViewById(R.id.banner).findViewById(R.id.status)).setText(R.string.ActJunkClean_CleanStatusCleaned);

                                        // Replaces the stop-scan listener set in onCreate with a
                                        // pause and resume toggle for the clean task.
                                        final TextView stopView = (TextView)findViewById( R.id.stopActView );
                                        stopView.setText( getResources().getString(R.string.ActJunkClean_Pause) );
                                        stopView.setOnClickListener(
                                                new View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        // After onEnd has reset the ID to -1, clicks do
                                                        // nothing.
                                                        if( mEngineCleanTaskID<0 )
                                                        {
                                                            return;
                                                        }

                                                        // 任务状态 1：运行中，2：已暂停
                                                        Engine engine = AppMain.getInstance().getEngine();
                                                        // Only two states act. EXECUTING pauses the task and
                                                        // switches the label to resume with accent colours.
                                                        // PAUSED resumes it and restores the pause label
                                                        // with grey colours. Any other state leaves both the
                                                        // view and the task as they are.
                                                        if(engine.getTaskState( mEngineCleanTaskID ) == Engine.TASK_STATE_EXECUTING )
                                                        {
                                                            stopView.setText(getResources().getString(R.string.ActJunkClean_Resume));
                                                            stopView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                                                            stopView.setTextColor(getResources().getColor(R.color.color_base_text_white));

                                                            AppMain.getInstance().getStat().counter("UI.Click.ActJunkClean.PauseClean");
                                                            engine.pause( mEngineCleanTaskID );
                                                        }
                                                        else if(engine.getTaskState( mEngineCleanTaskID ) == Engine.TASK_STATE_PAUSED )
                                                        {
                                                            stopView.setText( getResources().getString(R.string.ActJunkClean_Pause) );
                                                            stopView.setBackgroundColor(getResources().getColor(R.color.color_base_gray_white) );
                                                            stopView.setTextColor(getResources().getColor( R.color.color_base_slategray ));
                                                            AppMain.getInstance().getStat().counter("UI.Click.ActJunkClean.ResumeClean");
                                                            engine.resume( mEngineCleanTaskID );
                                                        }
                                                    }
                                                }
                                        );
                                        stopView.setVisibility( View.VISIBLE );

                                        mJunkCleanAdapter.cleanUpNotSelectedGroup();
                                        mJunkCleanAdapter.notifyDataSetChanged();


                                        // 清理开始后合起所有Group
                                        ExpandableListView exListView = (ExpandableListView)findViewById( R.id.expandableListView );
                                        if( exListView!=null )
                                        {
                                            int nCount = exListView.getCount();
                                            // ExpandableListView.getCount counts every visible
                                            // row, which is at least the number of groups, so this
                                            // loop reaches every group index.
                                            for( int i=0; i<nCount; i++ )
                                            {
                                                exListView.collapseGroup( i );
                                            }
                                        }

                                    }
                                }
                        );

                        // Only closes the dialog. Nothing is started and no selection changes.
                        popNeg.setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        AppMain.getInstance().getStat().counter("UI.Click.ActJunkClean.CleanCancel");
                                        dialog.cancel();
                                    }
                                }
                        );

                        // Width comes from the pop_normal_width dimension and height wraps the
                        // content.
                        dialog.setContentView( popView, new ViewGroup.LayoutParams(getResources().getDimensionPixelOffset( R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT) );
                        dialog.show();
                    }
                }
        );

        // Stops the scan. It cancels the task if one is held, unregisters the scan callback and
        // hides the stop view. Once a clean starts, this listener is replaced by the pause toggle.
        findViewById( R.id.stopActView ).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppMain.getInstance().getStat().counter("UI.Click.ActJunkClean.StopScan");
                        Engine engine = AppMain.getInstance().getEngine();

                        // If the scan has already ended the ID is -1, so only the unregister and
                        // the hide happen.
                        if( mEngineScanTaskID!=-1 )
                        {
                            engine.cancel( mEngineScanTaskID );
                            mEngineScanTaskID = -1;
                        }
                        engine.unregistCallBack( mEngineScanCallBack );
                        v.setVisibility( View.GONE );
                    }
                }
        );

        // 必须先注册回调，然后再执行任务
        {
            Engine engine = AppMain.getInstance().getEngine();
            engine.registCallBack( mEngineScanCallBack );
            // ScanParam is used with its defaults. The returned ID lets the stop view and
            // stopAllRunningTask cancel the task.
            ScanParam param = new ScanParam();
            mEngineScanTaskID = engine.execute( param );
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops any held task before the activity goes, so neither callback stays registered with
        // the shared engine.
        stopAllRunningTask();
        super.onDestroy();
    }

    /**
     * Back also stops the tasks, then falls through to the default key handling. Other keys are
     * untouched. With onDestroy also stopping, stopAllRunningTask may run twice, which it handles.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode== KeyEvent.KEYCODE_BACK)
        {
            stopAllRunningTask();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Two-level model of the scan: groups by garbage type, each holding its items. mGroupList and
     * each listChild give display order, while mGroupTree and listChildTree reach the same objects
     * by type and by key for engine deltas. Every row's nIndex must equal its list position,
     * because the clean callback removes rows by it; adds, sorts and removals all renumber. The
     * collections are edited on the handler thread and read by onDispatchAble from the engine, all
     * under rw.
     */
    private static class JunkCleanAdapter extends BaseExpandableListAdapter
    {
        /**
         * Views of one item row, stored in the row's tag so a recycled row skips findViewById.
         */
        private static class ChildHolder
        {
            ImageView icon;
            TextView name;
            TextView size;
            TextView count;
            UICheckBox checkBox;
            TextView tip;
        }

        /**
         * Views of one group header, stored in the header's tag for reuse.
         */
        private static class GroupHolder
        {
            TextView title;
            UIStorageSizeTextView size;
            UICheckBox checkBox;
            TextView tip;
            TextView count;
            ImageView expandMark;
        }

        private LayoutInflater mInflater;

        /**
         * Fields shared by group and item rows. checkedMode starts CHECKED, so a new row counts as
         * selected until something unchecks it. lSize is in bytes and sets the sort order.
         */
        public static class Base implements Comparable
        {
            /**
             * Only groups reach HALF_CHECKED, from mixed item states. Items are set only to
             * CHECKED or UNCHECKED, including when they copy a group's mode after a group click.
             */
            public enum CheckedMode
            {
                UNCHECKED,
                HALF_CHECKED,
                CHECKED
            }

            /**
             * Position in the owning list, -1 until the row is added. Removal during cleaning uses
             * it as a list index, so it must match the row's real position.
             */
            public int         nIndex = -1;
            /**
             * For a group, the type's string. For an item, the Garbage key, used in listChildTree
             * and to find the Garbage in the scan result.
             */
            public String strKey = "";
            public String strText = "";
            public long lSize = 0;
            public CheckedMode checkedMode = CheckedMode.CHECKED;
            public Drawable icon = null;

            /**
             * Orders by lSize descending, so Collections.sort puts the largest first. Example:
             * sizes 10, 30 and 20 sort to 30, 20, 10. Equal sizes return 0 and keep their order,
             * because that sort is stable. A null or non-Base argument throws ClassCastException.
             */
            @Override
            public int compareTo( Object o )
            {
                if( o==null || !(o instanceof Base) )
                {
                    throw new ClassCastException("Base clone can't convert parameter src to current class");
                }

                Base b = (Base)o;
                if( lSize<b.lSize )
                {
                    return 1;
                }
                else if( lSize>b.lSize )
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        }

        /**
         * nUncheckedCount only counts items unchecked automatically for being critical; user
         * clicks leave it alone. listChild and listChildTree hold the same item objects, in
         * display order and by key.
         */
        public static class Group extends Base
        {
            public int nUncheckedCount;
            public Cmn.GARBAGE_TYPE type = Cmn.GARBAGE_TYPE.NOTGARBAGE;
            public ArrayList< Child > listChild = new ArrayList<Child>();
            public TreeMap< String, Child > listChildTree = new TreeMap<String, Child>();
        }

        /**
         * bCritical is set from file deltas. It shows the careful tip on the row and feeds the
         * critical count in the clean dialog.
         */
        public static class Child extends Base
        {
            public boolean bCritical = false;
        }

        /**
         * Display order of the groups. The list's group positions index straight into it.
         */
        public ArrayList< Group >                       mGroupList = new ArrayList<Group>();
        /**
         * The same groups by type, for delta lookups and onDispatchAble. Entries are added and
         * removed together with mGroupList.
         */
        public TreeMap< Cmn.GARBAGE_TYPE, Group >       mGroupTree = new TreeMap<Cmn.GARBAGE_TYPE, Group>();
        /**
         * Guards both group collections and each group's item collections. Getters take the read
         * lock, and edits from notifies, sorts and the clean-up take the write lock. Because the
         * lock is reentrant, a thread holding the write lock can also take the read lock, so
         * getters reached from notifyDataSetChanged under it do not block that thread.
         */
        public ReadWriteLock                    rw = new ReentrantReadWriteLock();
        /**
         * Always the ActJunkClean that built the adapter. Row code casts it back to reach
         * mScanResult, mSelectedLSize and the activity's views.
         */
        private Context                         mCtx;

        public JunkCleanAdapter( Context ctx )
        {
            mInflater       = LayoutInflater.from( ctx );
            mCtx    = ctx;
        }

        /**
         * An out-of-range group or item position returns null instead of throwing, and
         * getChildView then returns null.
         */
        @Override
        public Object getChild(int groupPosition,int childPosition)
        {
            // Several readers may hold this at once. It only waits while a writer is editing the
            // lists.
            rw.readLock().lock();
            try
            {
                if( groupPosition<0 || groupPosition>=mGroupList.size() )
                {
                    return null;
                }

                Group group = mGroupList.get( groupPosition );
                if( childPosition<0 || childPosition>=group.listChild.size() )
                {
                    return null;
                }

                return group.listChild.get( childPosition );
            }
            finally {
                rw.readLock().unlock();
            }
        }

        /**
         * The id is simply the item's position in its group.
         */
        @Override
        public long getChildId(int groupPosition,int childPosition)
        {
            return childPosition;
        }

        /**
         * Recomputes a group's mode from its items after an item toggle, refreshes the clean
         * button from mSelectedLSize and redraws. Example: 3 items with 1 CHECKED give
         * HALF_CHECKED. None checked gives UNCHECKED, and so does a group with no items, because
         * the zero test comes first.
         */
        private void updateGroupWithChild(
                final Group          group,
                final ActJunkClean                       clean )
        {
            int nSelCount = 0;
            for( final Child childTmp : group.listChild )
            {
                if( childTmp.checkedMode== JunkCleanAdapter.Base.CheckedMode.CHECKED )
                {
                    nSelCount ++;
                }
            }

            int nChildCount = group.listChild.size();
            if( nSelCount==0 )
            {
                group.checkedMode = JunkCleanAdapter.Base.CheckedMode.UNCHECKED;
            }
            else if( nSelCount==nChildCount )
            {
                group.checkedMode = JunkCleanAdapter.Base.CheckedMode.CHECKED;
            }
            else
            {
                group.checkedMode = JunkCleanAdapter.Base.CheckedMode.HALF_CHECKED;
            }


            // The button shows the no-selection string when the total is zero, otherwise the
            // prefix and the formatted size. Callers must update mSelectedLSize before calling
            // this.
            TextView txt = (TextView)clean.findViewById( R.id.cleanActView );
            String str = clean.mSelectedLSize==0 ? clean.getResources().getString(R.string.cmn_no_selection) : clean.getResources().getString(R.string.ActJunkClean_CleanButtonPrefix)+" "+Cmn.getStorageSize(clean.mSelectedLSize, true);
            txt.setText( str );

            notifyDataSetChanged();
        }

        /**
         * Pushes the group's new mode onto each of its items, keeps mSelectedLSize in step and
         * refreshes the clean button. Items already in that mode are skipped, so each size moves
         * at most once. Example: the group turns UNCHECKED with items of 100 and 200 bytes, only
         * the 200 one checked. The total drops by 200 and both items end UNCHECKED.
         */
        private void updateChildWithGroup( final Group group, final ActJunkClean clean, boolean bCollapseGroup )
        {
            // 更新清理大小
            for( int i=0; i<group.listChild.size(); i++ )
            {
                final Child child = group.listChild.get( i );

                if( child.checkedMode==group.checkedMode )
                {
                    continue;
                }

                // Leaving CHECKED takes the item's bytes out of the total; leaving UNCHECKED puts
                // them back.
                if( child.checkedMode== JunkCleanAdapter.Base.CheckedMode.CHECKED )
                {
                    clean.mSelectedLSize -= child.lSize;
                }
                else if( child.checkedMode== JunkCleanAdapter.Base.CheckedMode.UNCHECKED )
                {
                    clean.mSelectedLSize += child.lSize;
                }


                child.checkedMode = group.checkedMode;
            }

            // 更新按钮显示
            TextView txt = (TextView)clean.findViewById( R.id.cleanActView );
            String str = clean.mSelectedLSize==0 ? clean.getResources().getString(R.string.cmn_no_selection) : clean.getResources().getString(R.string.ActJunkClean_CleanButtonPrefix)+" "+Cmn.getStorageSize(clean.mSelectedLSize, true);
            txt.setText( str );

            // 更新列表
            if( bCollapseGroup )
            {
                notifyDataSetChanged();
            }
        }

        /**
         * Call this only after flipping an item's mode. A now CHECKED item adds its bytes and
         * anything else subtracts them. Calling it without a flip, or twice, moves the total
         * twice.
         */
        private void updateSelectSize( Child child, ActJunkClean clean )
        {
            if( child.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED )
            {
                clean.mSelectedLSize += child.lSize;
            }
            else
            {
                clean.mSelectedLSize -= child.lSize;
            }
        }

        /**
         * Flips an item between CHECKED and UNCHECKED, records a stat named after the action and
         * the group type, and redraws the box. It leaves sizes and the group alone; callers follow
         * with updateSelectSize and updateGroupWithChild.
         */
        private void updateChildCheckMode( final Child child, ChildHolder holder, final Group group )
        {
            // 更新child复选框状态
            if( child.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED )
            {
                AppMain.getInstance().getStat().counter("UI.Click.Uncheck.ActJunkClean.Child." + group.type.toString());
                child.checkedMode = JunkCleanAdapter.Base.CheckedMode.UNCHECKED;
            }
            else
            {
                AppMain.getInstance().getStat().counter("UI.Click.Check.ActJunkClean.Child." + group.type.toString());
                child.checkedMode = JunkCleanAdapter.Base.CheckedMode.CHECKED;
            }

            holder.checkBox.setChecked( child.checkedMode== JunkCleanAdapter.Base.CheckedMode.CHECKED );
        }

        /**
         * Only UNCHECKED becomes CHECKED. Both CHECKED and HALF_CHECKED become UNCHECKED, so
         * clicking a half-checked group clears it. The items and the total are left to
         * updateChildWithGroup.
         */
        private void updateGroupCheckMode( final Group group, GroupHolder holder )
        {
            if( group.checkedMode== JunkCleanAdapter.Base.CheckedMode.UNCHECKED )
            {
                AppMain.getInstance().getStat().counter("UI.Click.Check.ActJunkClean.Group." + group.type.toString());
                group.checkedMode = JunkCleanAdapter.Base.CheckedMode.CHECKED;
            }
            else
            {
                AppMain.getInstance().getStat().counter("UI.Click.Uncheck.ActJunkClean.Group." + group.type.toString());
                group.checkedMode = JunkCleanAdapter.Base.CheckedMode.UNCHECKED;
            }

            holder.checkBox.setChecked( Group.CheckedMode.CHECKED==group.checkedMode );
        }

        /**
         * Binds one item row: icon, tip, name, file count, size and checkbox. It also installs the
         * click handlers for the box and for the row. Counts and paths are read from the live
         * ScanResult, so mScanResult must be set by then. The adapter lock is held only inside
         * getGroup and getChild.
         */
        @Override
        public View getChildView(
                final int            groupPosition,
                final int            childPosition,
                boolean                 isLastChild,
                View                    convertView,
                ViewGroup               parent )
        {
            // If either lookup fails, null is returned instead of a row.
            final Group group = (Group) getGroup( groupPosition );
            if(group==null)
            {
                return null;
            }

            final Child child = (Child)getChild( groupPosition, childPosition );
            if(child==null)
            {
                return null;
            }

            ChildHolder holder;
            if( convertView==null )
            {
                convertView = mInflater.inflate( R.layout.item_junk_clean_child, null, false );
                holder = new ChildHolder();
                holder.icon             = (ImageView)       convertView.findViewById( R.id.icon );
                holder.name             = (TextView)        convertView.findViewById( R.id.text1 );
                holder.count            = (TextView)        convertView.findViewById( R.id.count );
                holder.size             = (TextView)        convertView.findViewById( R.id.text2 );
                holder.tip              = (TextView)        convertView.findViewById( R.id.tip );
                holder.checkBox         = (UICheckBox)      convertView.findViewById( R.id.checkbox );
                convertView.setTag( holder );
            }
            else
            {
                holder = (ChildHolder)convertView.getTag();
            }
            // A final copy so the listeners and the async proc below can capture it.
            final ChildHolder boundHolder = holder;


            // Icon
            if( group.type== Cmn.GARBAGE_TYPE.PICTURE || group.type== Cmn.GARBAGE_TYPE.PICTURE_PHOTO || group.type== Cmn.GARBAGE_TYPE.PICTURE_SCREENSHOT || group.type==Cmn.GARBAGE_TYPE.VIDEO)
            {
                if( child.icon!=null )
                {
                    if( boundHolder.icon.getVisibility()!=View.VISIBLE )
                    {
                        boundHolder.icon.setVisibility( View.VISIBLE );
                        boundHolder.icon.setImageDrawable( child.icon );
                    }
                }
                else
                {
                    if( boundHolder.icon.getVisibility()!= View.GONE )
                    {
                        boundHolder.icon.setVisibility( View.GONE );
                    }
                }

                // Fetches a thumbnail for the item's first file. The path is read from mScanResult
                // under its read lock, and the bitmap is applied through sendNotify, so the view
                // is changed only on the handler's thread. A missing group, item or file raises an
                // exception that is logged, and the icon keeps what it had.
                ActCmn.executeAsyncProc(
                        new ActCmn.AsyncProc()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    AppMain app = AppMain.getInstance();
                                    // strKey for these types is the lower-cased path, so the
                                    // thumbnail is asked for by the file's own path. A null
                                    // bitmap leaves the current icon in place.
                                    String path;
                                    try
                                    {
                                        ( (ActJunkClean) mCtx ).mScanResult.rw.readLock().lock();
                                        path = ( (ActJunkClean) mCtx ).mScanResult.listGarbageGroup.get( group.type ).garbages.get( child.strKey ).files.firstEntry().getValue().strOriginAbsoluteUrl;
                                    }
                                    finally
                                    {
                                        ( (ActJunkClean) mCtx ).mScanResult.rw.readLock().unlock();
                                    }
                                    final Bitmap bitmap = app.getThumbMgr().request(path);
                                    if (bitmap != null)
                                    {
                                        ActCmn.Notify complete = new ActCmn.Notify()
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                boundHolder.icon.setImageDrawable(new BitmapDrawable(bitmap));
                                            }
                                        };
                                        ((ActJunkClean) mCtx).sendNotify(complete);
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e( "CleanMaster.Exception", Cmn.getStackTrace(e) );
                                }
                            }
                        },
                        boundHolder.icon.hashCode()
                );
            }
            else
            {
                if( child.icon!=null )
                {
                    if( boundHolder.icon.getVisibility()!=View.VISIBLE )
                    {
                        boundHolder.icon.setVisibility( View.VISIBLE );
                    }

                    boundHolder.icon.setImageDrawable( child.icon );
                }
                else
                {
                    if( boundHolder.icon.getVisibility()!= View.GONE )
                    {
                        boundHolder.icon.setVisibility( View.GONE );
                    }
                }
            }

            // Tip
            if( group.type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO || group.type==Cmn.GARBAGE_TYPE.VIDEO )
            {
                // Photo and video rows always show the exclusive-tech tip. For other types, the
                // careful tip appears only on critical items and is hidden otherwise.
                boundHolder.tip.setVisibility( View.VISIBLE );
                boundHolder.tip.setText( mCtx.getResources().getString( R.string.ActJunkClean_SafeOptItem ) );
                boundHolder.tip.setBackgroundDrawable( mCtx.getResources().getDrawable( R.drawable.shape_circle_rect_exclusive_tech) );
            }
            else
            {
                if( child.bCritical )
                {
                    boundHolder.tip.setText( mCtx.getResources().getString( R.string.ActJunkClean_CarefulCleanItem ) );
                    boundHolder.tip.setVisibility( View.VISIBLE );
                    boundHolder.tip.setBackgroundDrawable( mCtx.getResources().getDrawable( R.drawable.shape_circle_rect_careful) );
                }
                else
                {
                    boundHolder.tip.setVisibility( View.GONE );
                }
            }




            // Big-file rows show strKey. Other rows show strText, which the scan fills with the
            // show name or, when that is empty, with the key.
            if( group.type==Cmn.GARBAGE_TYPE.BIGFILE )
            {
                // 大文件显示路径
                if( !TextUtils.isEmpty(child.strKey) )
                {
                    boundHolder.name.setText( child.strKey );
                }
            }
            else
            {
                // 其它显示名称
                if( !TextUtils.isEmpty( child.strText ) )
                {
                    boundHolder.name.setText( child.strText );
                }
            }

            // Count
            try
            {
                ( (ActJunkClean) mCtx ).mScanResult.rw.readLock().lock();

                // The file count comes from the Garbage in the scan result, found by group type
                // and key under the result's read lock. The bracketed count shows only for more
                // than one file.
                GarbageGroup gg = ( (ActJunkClean) mCtx ).mScanResult.listGarbageGroup.get( group.type );
                if( gg!=null )
                {
                    Garbage garbage = gg.garbages.get( child.strKey );
                    if( garbage!=null )
                    {
                        long count = garbage.lFileCount;
                        if( count>1 )
                        {
                            String str = mCtx.getResources().getString( R.string.ActJunkClean_ItemFilesCountBracketed );
                            boundHolder.count.setText( String.format( str, String.valueOf( count ) ) );
                            boundHolder.count.setVisibility( View.VISIBLE );
                        }
                        else
                        {
                            boundHolder.count.setVisibility( View.GONE );
                        }
                    }
                }
            }
            finally
            {
                ( (ActJunkClean) mCtx ).mScanResult.rw.readLock().unlock();
            }

            // Size
            boundHolder.size.setText( child.lSize==0 ? mCtx.getResources().getString(R.string.cmn_empty) : Cmn.getStorageSize( child.lSize, true ) );


            ActJunkClean clean = (ActJunkClean)mCtx;
            ViewGroup vgCleanData = (ViewGroup)clean.findViewById( R.id.expandableListView );

            boundHolder.checkBox.setParentScrollableView( vgCleanData );
            boundHolder.checkBox.setChecked( child.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED );
            // Toggles the item, then updates the total and the group. The exception is the first
            // time a checked photo or video item inside a fully checked group is unchecked: a
            // warning dialog decides instead, and this handler returns without changing anything.
            boundHolder.checkBox.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // 首次取消勾选照片/视频优化项时弹出提醒框
                        if
                        (
                                (
                                    group.type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO
                                    &&
                                    Setting.getInstance().getBoolean("FirstUnCheckExclusivePhoto", true)
                                    &&
                                    group.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED
                                    &&
                                    child.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED
                                )
                                ||
                                (
                                    group.type==Cmn.GARBAGE_TYPE.VIDEO
                                    &&
                                    Setting.getInstance().getBoolean("FirstUnCheckExclusiveVideo", true)
                                    &&
                                    group.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED
                                    &&
                                    child.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED
                                )
                        )
                        {
                            // The positive button confirms the uncheck and clears the first-time
                            // flag, so the warning is not shown again. The negative button keeps
                            // the item checked and leaves the flag set.
                            final ActCmn.ProtectedDialog dialog = new ActCmn.ProtectedDialog(mCtx, R.style.NormalOkCancelDialog );

                            View popView = LayoutInflater.from(mCtx).inflate( R.layout.widget_pop_normal_ok_cancel, null );
                            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mCtx.getResources().getDimensionPixelOffset( R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT);

                            TextView popTitle = (TextView)popView.findViewById( R.id.popTitle );
                            TextView popDesc  = (TextView)popView.findViewById( R.id.popDesc );

                            if( group.type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO )
                            {
                                popTitle.setText( mCtx.getResources().getString(R.string.ActJunkClean_UnCheckPhotoCompressTipTitle) );
                                popDesc.setText( mCtx.getResources().getString(R.string.ActJunkClean_UnCheckPhotoCompressTipDesc) );
                            }
                            else if( group.type==Cmn.GARBAGE_TYPE.VIDEO )
                            {
                                popTitle.setText( mCtx.getResources().getString(R.string.ActJunkClean_UnCheckVideoCompressTipTitle) );
                                popDesc.setText( mCtx.getResources().getString(R.string.ActJunkClean_UnCheckVideoCompressTipDesc) );
                            }

                            Button popPos = (Button)popView.findViewById( R.id.popPositive );
                            Button popNeg = (Button)popView.findViewById( R.id.popNegative );

                            popPos.setOnClickListener(
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            if( group.type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO )
                                            {
                                                Setting.getInstance().setBoolean("FirstUnCheckExclusivePhoto", false);
                                            }
                                            else if( group.type==Cmn.GARBAGE_TYPE.VIDEO )
                                            {
                                                Setting.getInstance().setBoolean("FirstUnCheckExclusiveVideo", false);
                                            }

                                            // Forcing CHECKED first makes the following toggle
                                            // land on UNCHECKED, whatever the mode became while
                                            // the dialog was open. updateSelectSize then subtracts
                                            // the item's bytes; a 500-byte item lowers the total
                                            // by 500.
                                            child.checkedMode = JunkCleanAdapter.Base.CheckedMode.CHECKED;

                                            updateChildCheckMode( child, boundHolder, group );
                                            updateSelectSize( child, clean );
                                            updateGroupWithChild( group, clean );

                                            dialog.cancel();
                                        }
                                    }
                            );
                            popNeg.setOnClickListener(
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // Forcing UNCHECKED makes the toggle land on CHECKED,
                                            // so the item stays selected. The total is not
                                            // touched, because the item was already counted as
                                            // checked when the dialog opened.
                                            child.checkedMode = JunkCleanAdapter.Base.CheckedMode.UNCHECKED;

                                            updateChildCheckMode( child, boundHolder, group );
                                            updateGroupWithChild( group, clean );

                                            dialog.cancel();
                                        }
                                    }
                            );
                            // Dialog.cancel also runs this listener, so the box is re-synced with
                            // the model after both buttons as well as after a back press.
                            dialog.setOnCancelListener(
                                    new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            boundHolder.checkBox.setChecked( child.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED );
                                        }
                                    }
                            );

                            dialog.setContentView( popView, layoutParams );
                            dialog.show();

                            return;
                        }


                        // Normal path. Flip the item, move the total by its bytes, then recompute
                        // the group. The order matters: updateSelectSize reads the new mode, and
                        // updateGroupWithChild prints the new total.
                        updateChildCheckMode( child, boundHolder, group );
                        updateSelectSize( child, clean );
                        updateGroupWithChild( group, clean );
                    }
                }
            );

            // 点击详细数据
            convertView.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Tapping the row opens a detail dialog. It shows the icon, name, size
                            // and file count; the path when there is one file, or an expandable
                            // list of paths when there are more; and a description.
                            final ActCmn.ProtectedDialog dialog = new ActCmn.ProtectedDialog(mCtx, R.style.NormalOkCancelDialog );

                            View popView = LayoutInflater.from(mCtx).inflate( R.layout.widget_pop_uninstall_garbage_info, null );
                            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mCtx.getResources().getDimensionPixelOffset(R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT);

                            ImageView iv = (ImageView)popView.findViewById( R.id.icon );
                            TextView popTitle = (TextView)popView.findViewById( R.id.popTitle );
                            TextView popDesc = (TextView)popView.findViewById( R.id.popDesc );

                            final TextView txtSize = (TextView)popView.findViewById( R.id.size );
                            final TextView txtCount = (TextView)popView.findViewById( R.id.count );
                            final TextView txtPath = (TextView)popView.findViewById( R.id.path );

                            final ImageButton btnExpand = (ImageButton)popView.findViewById( R.id.expandMark );

                            // The file count, the expand button and the path come from the scan
                            // result under its read lock. If the group or item is not found there,
                            // those views keep their layout defaults.
                            try
                            {
                                ( (ActJunkClean) mCtx ).mScanResult.rw.readLock().lock();

                                GarbageGroup gg = ( (ActJunkClean) mCtx ).mScanResult.listGarbageGroup.get( group.type );
                                if( gg!=null )
                                {
                                    final Garbage garbage = gg.garbages.get( child.strKey );
                                    if( garbage!=null )
                                    {
                                        long count = garbage.lFileCount;
                                        String Countstr = "";
                                        // One file or fewer uses the plain suffix. When the
                                        // shown language is English, more than one file appends
                                        // "s".
                                        if( count<=1 )
                                        {
                                            Countstr = mCtx.getResources().getString( R.string.ActJunkClean_ItemFilesCountSuffixed );
                                        }
                                        else
                                        {
                                            if( mCtx.getResources().getConfiguration().locale.getLanguage().compareTo("en")==0 )
                                            {
                                                Countstr = mCtx.getResources().getString( R.string.ActJunkClean_ItemFilesCountSuffixed ) + "s";
                                            }
                                            else
                                            {
                                                Countstr = mCtx.getResources().getString( R.string.ActJunkClean_ItemFilesCountSuffixed );
                                            }
                                        }

                                        txtCount.setText( String.format( Countstr, String.valueOf( count ) ) );

                                        // With one file or none there is nothing to list, so the
                                        // expand button is hidden.
                                        if( count<=1 )
                                        {
                                            btnExpand.setVisibility( View.GONE );
                                        }
                                        else
                                        {
                                            btnExpand.setVisibility( View.VISIBLE );
                                            // Toggles the file list. Its state lives in the
                                            // ScanResultPopExpanded setting rather than a field.
                                            // That setting is cleared when the dialog closes and
                                            // in onCreate, so each dialog opens collapsed.
                                            btnExpand.setOnClickListener(
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick( View view )
                                                        {
                                                            // popView is captured from the enclosing handler;
                                                            // the list sits in the same dialog layout.
                                                            ListView lv = (ListView)popView.findViewById( R.id.listView );
                                                            lv.setDivider( null );

                                                            boolean bExpand = Setting.getInstance().getBoolean( "ScanResultPopExpanded", false );

                                                            final ArrayList< Map.Entry< String, GarbageFile > > arrFile = new ArrayList<Map.Entry<String, GarbageFile>>();
                                                            // Expanding copies the item's file entries into a
                                                            // new list, in the map's iteration order, and gives
                                                            // the ListView a fresh adapter over that list.
                                                            // Collapsing only hides the list and resets the
                                                            // arrow.
                                                            if( !bExpand )
                                                            {
                                                                lv.setVisibility( View.VISIBLE );
                                                                Setting.getInstance().setBoolean( "ScanResultPopExpanded", true );
                                                                btnExpand.setImageDrawable( clean.getResources().getDrawable( R.mipmap.ic_arrow_up ) );

                                                                Iterator< Map.Entry< String, GarbageFile > > iter = garbage.files.entrySet().iterator();
                                                                while( iter.hasNext() )
                                                                {
                                                                    Map.Entry< String, GarbageFile > entry = iter.next();
                                                                    arrFile.add( entry );
                                                                }

                                                                lv.setAdapter(
                                                                        new BaseAdapter()
                                                                        {
                                                                            @Override
                                                                            public int getCount()
                                                                            {
                                                                                return arrFile.size();
                                                                            }

                                                                            @Override
                                                                            public Object
                                                                            getItem( int position )
                                                                            {
                                                                                return
                                                                                        arrFile.get(
                                                                                                position
                                                                                        );
                                                                            }

                                                                            @Override
                                                                            public long
                                                                            getItemId( int position )
                                                                            {
                                                                                return position;
                                                                            }

                                                                            @Override
                                                                            public View
                                                                            getView(
                                                                                    int position,
                                                                                    View convertView,
                                                                                    ViewGroup parent )
                                                                            {
                                                                                // Each row shows one file's original absolute path
                                                                                // in up to two lines. The TextView is cached in the
                                                                                // row's tag.
                                                                                TextView text1 = null;
                                                                                if( convertView==null )
                                                                                {
                                                                                    convertView = LayoutInflater.from( clean ).inflate( R.layout.simple_list_item1, null );
                                                                                    text1 = (TextView)convertView.findViewById( R.id.text1 );
                                                                                    convertView.setTag( text1 );
                                                                                }
                                                                                else
                                                                                {
                                                                                    text1 = (TextView)convertView.getTag();
                                                                                }

                                                                                text1.setMaxLines( 2 );
                                                                                text1.setTextColor( clean.getResources().getColor(R.color.color_base_text_grey) );
                                                                                Map.Entry< String, GarbageFile > info = arrFile.get( position );
                                                                                text1.setText( info.getValue().strOriginAbsoluteUrl );

                                                                                return convertView;
                                                                            }
                                                                        }
                                                                );
                                                            }
                                                            else
                                                            {
                                                                lv.setVisibility( View.GONE );
                                                                Setting.getInstance().setBoolean( "ScanResultPopExpanded", false );
                                                                btnExpand.setImageDrawable( clean.getResources().getDrawable( R.mipmap.ic_arrow_down ) );
                                                            }
                                                        }
                                                    }
                                            );
                                        }

                                        // With exactly one file, the path row shows that file's
                                        // path from the first entry. For zero files or more than
                                        // one, the path's parent view is hidden.
                                        if( count==1 )
                                        {
                                            ViewGroup vgPath = (ViewGroup)txtPath.getParent();
                                            vgPath.setVisibility( View.VISIBLE );
                                            GarbageFile gf = garbage.files.firstEntry().getValue();
                                            txtPath.setText( gf.strOriginAbsoluteUrl );
                                        }
                                        else
                                        {
                                            ViewGroup vgPath = (ViewGroup)txtPath.getParent();
                                            vgPath.setVisibility( View.GONE );
                                        }

                                    }
                                }

                            }
                            finally
                            {
                                ( (ActJunkClean) mCtx ).mScanResult.rw.readLock().unlock();
                            }


                            // The icon, title and size come from the row model, outside the result
                            // lock.
                            if( child.icon!=null )
                            {
                                iv.setVisibility( View.VISIBLE );
                                iv.setImageDrawable( child.icon );
                            }
                            else
                            {
                                iv.setVisibility( View.GONE );
                            }

                            popTitle.setText( child.strText );
                            txtSize.setText( Cmn.getStorageSize( child.lSize, true ) );

                            // Uninstall leftovers get a sentence built around the app name. Every
                            // other type shows the group's text.
                            switch( group.type )
                            {
                                case UNINSTALL_REMAIN:
                                {
                                    String appName = child.strText;
                                    String sTmp;

                                    // The word order follows the Language setting, not the device
                                    // locale. For zh the name comes first, then both fragments.
                                    // Otherwise the first fragment, a space, the name, then the
                                    // second fragment.
                                    String lang = Setting.getInstance().getString("Language", "system");
                                    if( lang.compareTo("zh")==0 )
                                    {
                                        // 中文
                                        StringBuilder sb = new StringBuilder();
                                        sb.append( appName );
                                        sb.append( " " );
                                        sb.append( mCtx.getResources().getString(R.string.ActJunkClean_JunkInfoDescPri) );
                                        sb.append( mCtx.getResources().getString(R.string.ActJunkClean_JunkInfoDescSec) );
                                        sTmp = sb.toString();
                                    }
                                    else
                                    {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append( mCtx.getResources().getString(R.string.ActJunkClean_JunkInfoDescPri) );
                                        sb.append( " " );
                                        sb.append( appName );
                                        sb.append( mCtx.getResources().getString(R.string.ActJunkClean_JunkInfoDescSec) );
                                        sTmp = sb.toString();
                                    }

                                    // The name is coloured and scaled by 1.08 from the first place
                                    // indexOf finds it in the sentence.
                                    SpannableStringBuilder sb = new SpannableStringBuilder( sTmp );
                                    ForegroundColorSpan fcs = new ForegroundColorSpan( mCtx.getResources().getColor( R.color.colorPrimary ) );
                                    sb.setSpan( fcs, sTmp.indexOf( appName ), sTmp.indexOf( appName ) + appName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                                    RelativeSizeSpan rss = new RelativeSizeSpan(1.08f);
                                    sb.setSpan(rss, sTmp.indexOf( appName) , sTmp.indexOf( appName) + appName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


                                    popDesc.setText( sb );
                                }
                                break;
                                default:
                                {
                                    popDesc.setText( group.strText );
                                }
                                break;
                            }

                            // Both buttons only close the dialog; the cancel listener below does
                            // the clean-up.
                            Button popPos = (Button)popView.findViewById( R.id.popPositive );
                            Button popNeg = (Button)popView.findViewById( R.id.popNegative );
                            popPos.setOnClickListener(
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            dialog.cancel();
                                        }
                                    }
                            );
                            popNeg.setOnClickListener(
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            dialog.cancel();
                                        }
                                    }
                            );
                            // Runs after either button too, since both call cancel. It resets the
                            // expand state for the next dialog.
                            dialog.setOnCancelListener(
                                    new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            Setting.getInstance().setBoolean( "ScanResultPopExpanded", false );
                                        }
                                    }
                            );

                            dialog.setContentView( popView, layoutParams );
                            dialog.show();
                        }
                    }
            );

            return convertView;
        }

        /**
         * An out-of-range group position reports zero items.
         */
        @Override
        public int getChildrenCount(int groupPosition)
        {
            rw.readLock().lock();
            try
            {
                if (
                        groupPosition < 0 ||
                                groupPosition >= mGroupList.size()
                        )
                {
                    return 0;
                }

                Group group = mGroupList.get(
                        groupPosition
                );
                return group.listChild.size();
            }
            finally
            {
                rw.readLock().unlock();
            }
        }

        /**
         * Null for an out-of-range position; the view methods then return null too.
         */
        @Override
        public Object getGroup(int groupPosition)
        {
            rw.readLock().lock();
            try
            {
                if (
                        groupPosition < 0 ||
                                groupPosition >= mGroupList.size()
                        )
                {
                    return null;
                }

                return
                        mGroupList.get(
                                groupPosition
                        );
            }
            finally
            {
                rw.readLock().unlock();
            }
        }

        @Override
        public int getGroupCount()
        {
            rw.readLock().lock();
            try
            {
                return mGroupList.size();
            }
            finally
            {
                rw.readLock().unlock();
            }
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        /**
         * Binds a group header: title, item count, size, expand arrow, tip and a three-state
         * checkbox. Its click handler applies the group's new mode to all of its items.
         */
        @Override
        public View getGroupView(
                final int            groupPosition,
                boolean                 isExpanded,
                View                    convertView,
                ViewGroup               parent )
        {
            // A missing group returns null instead of a view.
            final Group group = (Group) getGroup( groupPosition );
            if(group==null)
            {
                return null;
            }

            GroupHolder holder;
            if( convertView==null )
            {
                convertView = mInflater.inflate( R.layout.item_junk_clean_group, null, false );
                holder = new GroupHolder();
                holder.title            = (TextView)            convertView.findViewById( R.id.text1 );
                holder.count            = (TextView)            convertView.findViewById( R.id.count );
                holder.expandMark       = (ImageView)           convertView.findViewById( R.id.expandMark );
                holder.size             = (UIStorageSizeTextView)convertView.findViewById( R.id.text2 );
                holder.checkBox         = (UICheckBox)          convertView.findViewById( R.id.checkbox );
                holder.tip              = (TextView)            convertView.findViewById( R.id.tip );
                convertView.setTag( holder );
            }
            else
            {
                holder = (GroupHolder)convertView.getTag();
            }
            final GroupHolder boundHolder = holder;


            holder.title.setText( group.strText );
            // The count is the number of item rows now in the group, not the number of files.
            String str = mCtx.getResources().getString( R.string.ActJunkClean_ItemFilesCountBracketed );
            holder.count.setText( String.format( str, String.valueOf( group.listChild.size() ) ) );


            // While mAniStorageSize is on, as it is from a task's onBegin, the size animates to
            // its new value. Otherwise it is set at once.
            if( ((ActJunkClean)mCtx).mAniStorageSize )
            {
                holder.size.setNumberAnimation( group.lSize );
            }
            else
            {
                holder.size.setNumber( group.lSize );
            }



            // The arrow follows the list's expanded flag for this position.
            if (isExpanded)
            {
                holder.expandMark.setImageDrawable(mCtx.getResources().getDrawable( R.mipmap.ic_arrow_up ));
            }
            else
            {
                holder.expandMark.setImageDrawable(mCtx.getResources().getDrawable( R.mipmap.ic_arrow_down ));
            }


            // Photo and video groups show the tip with its background; no text is set here.
            if( group.type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO || group.type==Cmn.GARBAGE_TYPE.VIDEO )
            {
                holder.tip.setVisibility( View.VISIBLE );
                holder.tip.setBackgroundDrawable( mCtx.getResources().getDrawable( R.drawable.shape_circle_rect_exclusive_tech) );
            }
            else
            {
                holder.tip.setVisibility( View.GONE );
            }


            ActJunkClean clean = (ActJunkClean)mCtx;
            ViewGroup vgCleanData = (ViewGroup)clean.findViewById( R.id.expandableListView );

            boundHolder.checkBox.setParentScrollableView( vgCleanData );
            // HALF_CHECKED shows as checked plus the half mark. The other two modes only set
            // checked or unchecked.
            switch( group.checkedMode )
            {
                case UNCHECKED:
                {
                    holder.checkBox.setChecked( false );
                }
                break;
                case HALF_CHECKED:
                {
                    holder.checkBox.setChecked( true );
                    holder.checkBox.setHalfChecked( true );
                }
                break;
                case CHECKED:
                {
                    holder.checkBox.setChecked( true );
                }
                break;
            }
            // Clicking clears a checked or half-checked group and checks an unchecked one, then
            // copies that mode to its items. A fully checked photo or video group asks first the
            // first time it is unchecked; a half-checked one does not.
            holder.checkBox.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // 首次取消勾选照片/视频优化项时弹出提醒框
                            if( ( group.type== Cmn.GARBAGE_TYPE.PICTURE_PHOTO && Setting.getInstance().getBoolean( "FirstUnCheckExclusivePhoto", true )
                                        && group.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED ) ||
                                    ( group.type== Cmn.GARBAGE_TYPE.VIDEO && Setting.getInstance().getBoolean( "FirstUnCheckExclusiveVideo", true )
                                            && group.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED ) )
                            {
                                final ActCmn.ProtectedDialog dialog = new ActCmn.ProtectedDialog(mCtx, R.style.NormalOkCancelDialog );

                                View popView = LayoutInflater.from(mCtx).inflate( R.layout.widget_pop_normal_ok_cancel, null );
                                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mCtx.getResources().getDimensionPixelOffset( R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT);

                                TextView popTitle = (TextView)popView.findViewById( R.id.popTitle );
                                TextView popDesc  = (TextView)popView.findViewById( R.id.popDesc );

                                // The same flag test as above, so the title and text match the
                                // type that opened the dialog.
                                if( group.type== Cmn.GARBAGE_TYPE.PICTURE_PHOTO && Setting.getInstance().getBoolean( "FirstUnCheckExclusivePhoto", true ))
                                {
                                    popTitle.setText( mCtx.getResources().getString(R.string.ActJunkClean_UnCheckPhotoCompressTipTitle) );
                                    popDesc.setText( mCtx.getResources().getString(R.string.ActJunkClean_UnCheckPhotoCompressTipDesc) );
                                }
                                else if( group.type== Cmn.GARBAGE_TYPE.VIDEO && Setting.getInstance().getBoolean( "FirstUnCheckExclusiveVideo", true ) )
                                {
                                    popTitle.setText( mCtx.getResources().getString(R.string.ActJunkClean_UnCheckVideoCompressTipTitle) );
                                    popDesc.setText( mCtx.getResources().getString(R.string.ActJunkClean_UnCheckVideoCompressTipDesc) );
                                }

                                Button popPos = (Button)popView.findViewById( R.id.popPositive );
                                Button popNeg = (Button)popView.findViewById( R.id.popNegative );

                                popPos.setOnClickListener(
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                if( group.type==Cmn.GARBAGE_TYPE.PICTURE_PHOTO )
                                                {
                                                    Setting.getInstance().setBoolean("FirstUnCheckExclusivePhoto", false);
                                                }
                                                else if( group.type==Cmn.GARBAGE_TYPE.VIDEO )
                                                {
                                                    Setting.getInstance().setBoolean("FirstUnCheckExclusiveVideo", false);
                                                }

                                                // Forcing CHECKED makes updateGroupCheckMode turn
                                                // the group UNCHECKED. Its items then follow, and
                                                // the list is redrawn as if the group were expanded.
                                                group.checkedMode = JunkCleanAdapter.Base.CheckedMode.CHECKED;

                                                updateGroupCheckMode( group, boundHolder );
                                                updateChildWithGroup( group, clean, true );

                                                dialog.cancel();
                                            }
                                        }
                                );
                                popNeg.setOnClickListener(
                                        new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Declining changes no model state. The box is
                                                // redrawn from the mode the group still has.
                                                switch( group.checkedMode )
                                                {
                                                    case UNCHECKED:
                                                        boundHolder.checkBox.setChecked( false );
                                                        break;
                                                    case HALF_CHECKED:
                                                        boundHolder.checkBox.setChecked( true );
                                                        boundHolder.checkBox.setHalfChecked( true );
                                                        break;
                                                    case CHECKED:
                                                        boundHolder.checkBox.setChecked( true );
                                                        break;
                                                }

                                                dialog.cancel();
                                            }
                                        }
                                );
                                // Also runs after the buttons call cancel. After the positive
                                // button it shows the new UNCHECKED state.
                                dialog.setOnCancelListener(
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                switch( group.checkedMode )
                                                {
                                                    case UNCHECKED:
                                                        boundHolder.checkBox.setChecked( false );
                                                        break;
                                                    case HALF_CHECKED:
                                                        boundHolder.checkBox.setChecked( true );
                                                        boundHolder.checkBox.setHalfChecked( true );
                                                        break;
                                                    case CHECKED:
                                                        boundHolder.checkBox.setChecked( true );
                                                        break;
                                                }
                                            }
                                        }
                                );

                                dialog.setContentView( popView, layoutParams );
                                dialog.show();

                                return;
                            }

                            // Normal path. Flip the group, then copy its mode to the items; the
                            // list is redrawn only if the group is expanded.
                            updateGroupCheckMode( group, boundHolder );
                            updateChildWithGroup( group, clean, isExpanded );
                        }
                    }
            );
            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean
        isChildSelectable( int groupPosition, int childPosition )
        {
            return true;
        }

        /**
         * Sorts the groups, and with the flag also each group's items, largest first. Then it
         * renumbers nIndex to the new positions, all under the write lock. Removal during cleaning
         * finds rows by nIndex, so every reorder must renumber. The scan calls this without items
         * at most once a second, and with items when it finishes.
         */
        public void sortBySize( boolean bSortChild )
        {
            rw.writeLock().lock();
            try
            {
                if( bSortChild )
                {
                    for( int i=0; i<mGroupList.size(); i++ )
                    {
                        Group group = mGroupList.get( i );

                        // Items are sorted in place; listChildTree holds the same objects, so key
                        // lookups are unaffected.
                        Collections.sort(group.listChild);

                        for( int j=0; j<group.listChild.size(); j++ )
                        {
                            Child child = group.listChild.get( j );
                            child.nIndex = j;
                        }
                    }
                }


                Collections.sort( mGroupList );

                for( int i=0; i<mGroupList.size(); i++ )
                {
                    Group group = mGroupList.get( i );
                    group.nIndex = i;
                }
            }
            finally
            {
                rw.writeLock().unlock();
            }
        }

        /**
         * Removes groups whose box is fully UNCHECKED from both the list and the type map. The
         * clean's onDispatchAble then rejects them because they are no longer in the map.
         * HALF_CHECKED groups stay. The rest are renumbered, as the clean removes them by nIndex.
         */
        public void cleanUpNotSelectedGroup()
        {
            try
            {
                rw.writeLock().lock();

                Iterator< Group > iter = mGroupList.iterator();
                while( iter.hasNext() )
                {
                    Group group = iter.next();

                    if( group.checkedMode == JunkCleanAdapter.Base.CheckedMode.UNCHECKED )
                    {
                        mGroupTree.remove( group.type );
                        iter.remove();
                    }
                }

                // Example: groups A UNCHECKED, B HALF_CHECKED and C CHECKED at 0, 1 and 2 leave B
                // at 0 and C at 1.
                for( int i=0; i<mGroupList.size(); i++ )
                {
                    mGroupList.get( i ).nIndex = i;
                }

            }
            finally
            {
                rw.writeLock().unlock();
            }
        }

    }

    /**
     * Receives scan events and turns each one into notifies for the handler thread. Its time
     * fields limit text and redraw notifies to one per 100 ms and the group sort to one per
     * second. The latest text is kept, so the final one is shown when the scan ends.
     */
    private class EngineScanCallBack extends CallBack
    {
        /**
         * Time of the last text notify sent, for the 100 ms limit.
         */
        private long m_lLastNotifyTextNotifyTime    = 0;
        /**
         * Latest engine text, stored even when its notify is skipped, and shown again in onEnd.
         */
        private String m_strLastTextNotify          = "";
        /**
         * Time of the last redraw notify, for the 100 ms limit.
         */
        private long m_lLastNotifyResultChangeTime  = 0;
        /**
         * Time of the last group sort, for the one-second limit.
         */
        private long m_lLastResultChangedTime       = 0;

        /**
         * Puts the banner at zero without a unit and the progress at 0 of 10000, turns size
         * animation on, and disables the list until onEnd enables it again.
         */
        @Override
        public void onBegin( Engine engine, int nTaskID, Param param  )
        {
            ActCmn.Notify notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    View banner = findViewById(R.id.banner);
                    UIStorageSizeTextView txt = (UIStorageSizeTextView) banner.findViewById(R.id.count);
                    txt.setIncludeUnit( false );
                    txt.setNumber(0);

                    UIGradientProgressView progressBar = (UIGradientProgressView) findViewById(R.id.progressV);
                    progressBar.setMax(10000);
                    progressBar.setProgress(0);

                    mAniStorageSize = true;

                    final ExpandableListView scrollView = (ExpandableListView) findViewById(R.id.expandableListView);
                    scrollView.setEnabled(false);
                }
            };
            sendNotify( notify );
        }

        /**
         * Runs for both finish and cancel. Cancel only shows a toast. Finish shows a toast, hides
         * the stop view, then shows either the result list or a fade to the all-clear view. In
         * both cases the progress is then reset, this callback unregistered, the list enabled and
         * the clean button text refreshed.
         */
        @Override
        public void onEnd( Engine engine, int nTaskID, Param param, boolean bCanceled )
        {
            if( bCanceled )
            {
                ActCmn.Notify notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        Toast toast = Toast.makeText( ActJunkClean.this, R.string.Tip_ScanCanceled, Toast.LENGTH_SHORT );
                        toast.show();
                    }
                };
                ActJunkClean.this.sendNotify( notify );
            }
            else
            {
                ActCmn.Notify notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        Toast toast = Toast.makeText( ActJunkClean.this, R.string.Tip_ScanEnd, Toast.LENGTH_SHORT );
                        toast.show();

                        // With the scan over, the stop view has nothing left to cancel.
                        findViewById( R.id.stopActView ).setVisibility( View.GONE );
                    }
                };
                ActJunkClean.this.sendNotify( notify );

                notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        // A positive expected size shows the normal layout. Zero or less fades in
                        // the clear layout over 600 ms.
                        if( mScanResult.lExpectCleanSize>0 )
                        {
                            findViewById( R.id.normalLayout ).setVisibility( View.VISIBLE );
                            findViewById( R.id.clearLayout ).setVisibility( View.GONE );
                        }
                        else
                        {
                            // The animator supplies a value from 0 to 1. The update listener uses
                            // it to fade the caption action and the normal layout out, and the
                            // clear layout in.
                            ObjectAnimator anima = ObjectAnimator.ofFloat( ActJunkClean.this, "", 0f, 1f );
                            anima.addUpdateListener(
                                    new ValueAnimator.AnimatorUpdateListener()
                                    {
                                        @Override
                                        public void onAnimationUpdate( ValueAnimator animation )
                                        {
                                            // The first two fade as 1 minus the value and the
                                            // clear layout fades with the value; at 0.25 they
                                            // stand at 0.75 and 0.25.
                                            findViewById( R.id.caption ).findViewById( R.id.action ).setAlpha( 1 - (float)animation.getAnimatedValue() );
                                            findViewById( R.id.normalLayout ).setAlpha( 1 - (float)animation.getAnimatedValue() );
                                            findViewById( R.id.clearLayout ).setAlpha( (float)animation.getAnimatedValue() );
                                        }
                                    }
                            );

                            anima.addListener(
                                    new Animator.AnimatorListener()
                                    {
                                        @Override
                                        public void onAnimationStart( Animator animation )
                                        {
                                            View vgClear = findViewById( R.id.clearLayout );
                                            vgClear.setVisibility( View.VISIBLE );

                                            // 在手机图标外绘制两圈光晕
                                            ImageView halo = (ImageView)findViewById( R.id.clearLayout ).findViewById( R.id.phoneV );
                                            final Drawable phone = getResources().getDrawable( R.mipmap.ic_image_phone );
                                            int gap = getResources().getDimensionPixelSize(R.dimen.circle_halo_gap_20dp);

                                            ViewGroup.LayoutParams param = halo.getLayoutParams();

                                            // Without the drawable nothing is drawn and the view
                                            // keeps its current image.
                                            if (phone != null)
                                            {
                                                int width = phone.getIntrinsicWidth();
                                                int height = phone.getIntrinsicHeight();


                                                // Example with a 100 by 100 icon and a gap of 10:
                                                // the view becomes 140 by 140, the icon sits at 20
                                                // to 120, the inner oval at 10 to 130 and the outer
                                                // oval at 0 to 140, which is exactly the bitmap
                                                // size.
                                                param.width = width + gap * 4;
                                                param.height = height + gap * 4;

                                                halo.setLayoutParams(param);
                                                phone.setBounds(gap * 2, gap * 2, gap * 2 + phone.getIntrinsicWidth(), gap * 2 + phone.getIntrinsicHeight());

                                                Rect bound = phone.getBounds();
                                                Rect boundS = new Rect(bound.left - gap, bound.top - gap, bound.right + gap, bound.bottom + gap);
                                                Rect boundM = new Rect(boundS.left - gap, boundS.top - gap, boundS.right + gap, boundS.bottom + gap);


                                                ShapeDrawable mDrawableS = new ShapeDrawable(new OvalShape());
                                                ShapeDrawable mDrawableM = new ShapeDrawable(new OvalShape());
                                                mDrawableS.setBounds(boundS);
                                                mDrawableM.setBounds(boundM);
                                                mDrawableM.getPaint().setColor(0x25576B82);
                                                mDrawableS.getPaint().setColor(0x12576B82);

                                                try
                                                {
                                                    // createBitmap throws IllegalArgumentException for a
                                                    // zero width or height. It is caught and logged, and
                                                    // the halo view keeps what it had.
                                                    Bitmap bitmap = Bitmap.createBitmap(
                                                            boundM.width(),
                                                            boundM.height(),
                                                            Bitmap.Config.ARGB_8888);
                                                    Canvas canvas = new Canvas(bitmap);
                                                    // Drawn outer oval first, then the inner oval, then
                                                    // the phone, so each lies over the one before.
                                                    mDrawableM.draw(canvas);
                                                    mDrawableS.draw(canvas);
                                                    phone.draw(canvas);
                                                    halo.setImageBitmap(bitmap);
                                                }
                                                catch (IllegalArgumentException e)
                                                {
                                                    Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                                                }
                                            }
                                        }


                                        @Override
                                        public void onAnimationEnd( Animator animation )
                                        {
                                            // INVISIBLE hides the caption action but keeps its
                                            // space; the normal layout is removed with GONE.
                                            findViewById( R.id.caption ).findViewById( R.id.action ).setVisibility( View.INVISIBLE );
                                            findViewById( R.id.normalLayout ).setVisibility( View.GONE );
                                            // The all-clear view's history link opens the history
                                            // screen, stops any task and closes this screen.
                                            findViewById( R.id.clearLayout ).findViewById( R.id.historyAction ).setOnClickListener(
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View v)
                                                        {
                                                            AppMain.getInstance().getStat().counter("UI.Click.ActJunkClean.ActHistoricalOccupancy");

                                                            Intent i = new Intent( ActJunkClean.this, ActHistoricalOccupancy.class );
                                                            startActivity( i );

                                                            stopAllRunningTask();
                                                            finish();
                                                        }
                                                    }
                                            );
                                        }

                                        @Override
                                        public void onAnimationCancel( Animator animation )
                                        {

                                        }

                                        @Override
                                        public void onAnimationRepeat( Animator animation )
                                        {

                                        }
                                    }
                            );

                            anima.setDuration(600);
                            anima.setInterpolator(new LinearInterpolator());
                            anima.start();
                        }
                    }
                };
                ActJunkClean.this.sendNotify( notify );
            }

            // Reset directly rather than in a notify, so a stop click after this point finds no
            // scan to cancel.
            mEngineScanTaskID = -1;
            ActCmn.Notify notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    UIGradientProgressView progressBar = (UIGradientProgressView)findViewById( R.id.progressV );
                    progressBar.setMax( 10000 );
                    progressBar.setProgress( 0 );

                    // Unregistering inside a notify means it happens on the handler thread, after
                    // every notify sent before it has run.
                    AppMain.getInstance().getEngine().unregistCallBack( EngineScanCallBack.this );
                    mAniStorageSize = false;
                    final ExpandableListView scrollView = (ExpandableListView)findViewById( R.id.expandableListView );
                    scrollView.setEnabled( true );
                    // Shows the last text even when its own notify was skipped by the 100 ms
                    // limit.
                    if( !m_strLastTextNotify.isEmpty() )
                    {
                        TextView topic = (TextView)findViewById( R.id.topic );
                        if( topic!=null )
                        {
                            topic.setText( m_strLastTextNotify );
                        }
                    }

                    UIStorageSizeTextView.allAnimationEnd();
                }
            };
            sendNotify( notify );

            // Runs after the scan's deltas, so the button shows the total the file deltas built
            // up.
            notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    TextView txt = (TextView)findViewById( R.id.cleanActView );
                    String str = mSelectedLSize==0 ? getResources().getString(R.string.cmn_no_selection) : getResources().getString(R.string.ActJunkClean_CleanButtonPrefix)+" "+Cmn.getStorageSize(mSelectedLSize, true);
                    txt.setText( str );
                }
            };
            sendNotify( notify );
        }

        /**
         * Only shows a toast; no state changes.
         */
        @Override
        public void onPause( Engine engine, int nTaskID, Param param )
        {
            ActCmn.Notify notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    Toast toast = Toast.makeText( ActJunkClean.this, R.string.Tip_ScanPaused, Toast.LENGTH_SHORT );
                    toast.show();
                }
            };
            sendNotify( notify );
        }

        @Override
        public void onResume( Engine engine, int nTaskID, Param param )
        {
            ActCmn.Notify notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    Toast toast = Toast.makeText( ActJunkClean.this, R.string.Tip_ScanResumed, Toast.LENGTH_SHORT );
                    toast.show();
                }
            };
            sendNotify( notify );
        }

        /**
         * Drains the final deltas through onResultChanged first, then sorts groups and items and
         * redraws in a later notify. Notifies run in order, so the sort sees every row those
         * deltas added.
         */
        @Override
        public void onFinish( Engine engine, int nTaskID, Param param, Result result )
        {
            onResultChanged( engine, nTaskID, param, result );
            ActCmn.Notify notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    mJunkCleanAdapter.sortBySize( true );
                    mJunkCleanAdapter.notifyDataSetChanged();
                }
            };
            sendNotify( notify );
        }

        /**
         * Returns false for all data during the scan.
         */
        @Override
        public boolean onDispatchAble(Engine engine, int nTaskID, Object data)
        {
            return false;
        }

        /**
         * Only the TotalItemCount key moves the bar. Values below zero or above lTotal, or a total
         * of zero, are ignored.
         */
        @Override
        public void onProgress( Engine engine, int nTaskID, Param param, String key, long lCurrent, long lTotal )
        {
            if( key.compareTo("TotalItemCount")==0 )
            {
                ActCmn.Notify notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        if( lCurrent<=lTotal && lTotal>0 && lCurrent>=0 )
                        {
                            UIGradientProgressView progressBar = (UIGradientProgressView)findViewById( R.id.progressV );
                            progressBar.setProgress( (int)lCurrent );
                            progressBar.setMax( (int)lTotal );
                            progressBar.updateGradient();
                        }
                    }
                };
                sendNotify( notify );
            }
        }

        /**
         * Shows at most one text per 100 ms. Example: texts at 0, 50 and 120 ms. The first is
         * shown, the second only stored, and the third shown, since 120 minus 0 is over 100. The
         * stored text is the one onEnd shows last.
         */
        @Override
        public void onTextNotify( Engine engine, int nTaskID, Param param, final String str )
        {
            long lCurrent = System.currentTimeMillis();
            if( lCurrent-m_lLastNotifyTextNotifyTime>100 )
            {
                m_lLastNotifyTextNotifyTime = lCurrent;
                m_strLastTextNotify         = str;

                ActCmn.Notify notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        TextView txt = (TextView)findViewById( R.id.topic );
                        if( txt!=null )
                        {
                            txt.setText( str );
                        }
                    }
                };
                sendNotify( notify );
            }
            else
            {
                m_strLastTextNotify = str;
            }
        }

        /**
         * Turns the result's pending deltas into adapter edits. Each delta's values are copied
         * while the result's write lock is held. The edit is then posted as a notify, which takes
         * the adapter's write lock on the handler thread.
         */
        @Override
        public void onResultChanged( Engine engine, int nTaskID, Param param, Result result )
        {
            long lCurrent = System.currentTimeMillis();
            // Re-sorts the groups at most once a second while results arrive. The sort goes
            // through a notify, so that the lists change only on the UI thread that draws them.
            if( lCurrent-m_lLastResultChangedTime>1000 )
            {
                m_lLastResultChangedTime = lCurrent;
                sendNotify( new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        mJunkCleanAdapter.sortBySize(false);
                    }
                } );
            }

            if( result instanceof ScanResult )
            {
                ScanParam       scanParam   = (ScanParam) param;
                final ScanResult   scanResult  = (ScanResult) result;

                try
                {
                    // Held while the queue is drained and values copied, so other users of this
                    // lock, such as the row views, wait until it is released.
                    result.rw.writeLock().lock();

                    // Copied under the lock so the banner notify shows the size as of this call.
                    final long lExpectCleanSize = scanResult.lExpectCleanSize;

                    ActCmn.Notify notify = new ActCmn.Notify()
                    {
                        @Override
                        public void onNotify()
                        {
                            View banner = findViewById(R.id.banner);
                            UIStorageSizeTextView txt = (UIStorageSizeTextView) banner.findViewById(R.id.count);
                            txt.setIncludeUnit( false );

                            // While size animation is on the banner counts toward the new value;
                            // otherwise it jumps to it.
                            if( mAniStorageSize )
                            {
                                txt.setNumberAnimation(lExpectCleanSize);
                            }
                            else
                            {
                                txt.setNumber(lExpectCleanSize);
                            }
                        }
                    };
                    sendNotify( notify );

                    // Sent before any group notify in this call, so mScanResult is set by the time
                    // getChildView or the clean dialog can see a row.
                    notify = new ActCmn.Notify()
                    {
                        @Override
                        public void onNotify()
                        {
                            mScanResult     = scanResult;
                        }
                    };
                    sendNotify( notify );


                    // Each delta is taken off the queue once, and the type of its object picks the
                    // edit: add a group, add an item, or update an item from its file data.
                    while( !scanResult.deltas.isEmpty() )
                    {
                        Result.DeltaInfo delta = scanResult.deltas.poll();

                        if( delta.o instanceof GarbageGroup )
                        {
                            final GarbageGroup           gg         = (GarbageGroup)delta.o;
                            // A new group starts CHECKED with no items. Its text is the localised
                            // type name and its size the group's expected clean size at this
                            // moment.
                            final JunkCleanAdapter.Group groupTmp   = new JunkCleanAdapter.Group();
                            groupTmp.strKey = gg.type.toString();
                            groupTmp.strText = Cmn.getGarbageTypeString(ActJunkClean.this, gg.type);
                            groupTmp.lSize = gg.lExpectCleanSize;
                            groupTmp.type = gg.type;

                            notify = new ActCmn.Notify()
                            {
                                @Override
                                public void onNotify()
                                {
                                    try
                                    {
                                        mJunkCleanAdapter.rw.writeLock().lock();

                                        // Appended at the end, so nIndex is the old size. The type
                                        // map receives the same object.
                                        groupTmp.nIndex = mJunkCleanAdapter.mGroupList.size();
                                        mJunkCleanAdapter.mGroupList.add(groupTmp);
                                        mJunkCleanAdapter.mGroupTree.put(groupTmp.type, groupTmp);

                                        mJunkCleanAdapter.notifyDataSetChanged();
                                    }
                                    finally
                                    {
                                        mJunkCleanAdapter.rw.writeLock().unlock();
                                    }
                                }
                            };
                            sendNotify( notify );
                        }
                        else if( delta.o instanceof Garbage )
                        {
                            final Garbage                    garbage         = (Garbage)delta.o;
                            // The item's type and its group's size are read through the item's
                            // link to its group.
                            final Cmn.GARBAGE_TYPE      type            = garbage.gg.type;
                            final long                  groupSize       = garbage.gg.lExpectCleanSize;
                            // A new item starts CHECKED with a size of 0. Its bytes enter the
                            // total with its first file delta.
                            final JunkCleanAdapter.Child childTmp         = new JunkCleanAdapter.Child();
                            childTmp.strKey = garbage.strKey;
                            childTmp.strText = garbage.strShowName;
                            // Items without a show name fall back to their key for display.
                            if( childTmp.strText==null || childTmp.strText.isEmpty() )
                            {
                                childTmp.strText = garbage.strKey;
                            }

                            notify = new ActCmn.Notify()
                            {
                                @Override
                                public void onNotify()
                                {
                                    try
                                    {
                                        mJunkCleanAdapter.rw.writeLock().lock();

                                        // An item whose group is not in the map is dropped.
                                        // Because notifies run in order, this happens only if its
                                        // group delta did not come first.
                                        JunkCleanAdapter.Group groupTmp = mJunkCleanAdapter.mGroupTree.get(type);
                                        if (groupTmp != null)
                                        {
                                            groupTmp.lSize = groupSize;

                                            childTmp.nIndex = groupTmp.listChild.size();
                                            groupTmp.listChild.add(childTmp);
                                            groupTmp.listChildTree.put(childTmp.strKey, childTmp);
                                        }
                                    }
                                    finally
                                    {
                                        mJunkCleanAdapter.rw.writeLock().unlock();
                                    }
                                }
                            };
                            sendNotify( notify );
                        }
                        else if( delta.o instanceof GarbageFile )
                        {
                            // File deltas carry the item's current size, its group's size, its
                            // critical flag and an icon. The notify applies them to the matching
                            // row.
                            final GarbageFile                gf                  = (GarbageFile)delta.o;
                            final Cmn.GARBAGE_TYPE      type                = gf.g.gg.type;
                            final String                strKey              = gf.g.strKey;
                            final long                  groupSize           = gf.g.gg.lExpectCleanSize;
                            final long                  childSize           = gf.g.lExpectCleanSize;
                            final Drawable              icon                = gf.icon;
                            final boolean               bCritical           = gf.g.bCritical;

                            notify = new ActCmn.Notify()
                            {
                                @Override
                                public void onNotify()
                                {
                                    try
                                    {
                                        mJunkCleanAdapter.rw.writeLock().lock();

                                        JunkCleanAdapter.Group groupTmp = mJunkCleanAdapter.mGroupTree.get(type);
                                        if (groupTmp != null)
                                        {
                                            JunkCleanAdapter.Child childTmp = groupTmp.listChildTree.get(strKey);
                                            if (childTmp != null)
                                            {
                                                // A critical item is unchecked automatically, but
                                                // only once: nUncheckedCount goes up only when the
                                                // child is still CHECKED. The group mode is then
                                                // recomputed from that count on every file delta. If
                                                // all children are unchecked the group is UNCHECKED,
                                                // if none are it is CHECKED, and otherwise it is
                                                // HALF_CHECKED. For example, 2 unchecked out of 5
                                                // gives HALF_CHECKED.
                                                if (bCritical)
                                                {
                                                    if( childTmp.checkedMode== JunkCleanAdapter.Base.CheckedMode.CHECKED )
                                                    {
                                                        groupTmp.nUncheckedCount++;
                                                        childTmp.checkedMode = JunkCleanAdapter.Base.CheckedMode.UNCHECKED;
                                                    }

                                                    childTmp.bCritical = true;
                                                }
                                                groupTmp.checkedMode =
                                                        groupTmp.nUncheckedCount == groupTmp.listChild.size() ?
                                                                JunkCleanAdapter.Base.CheckedMode.UNCHECKED :
                                                                groupTmp.nUncheckedCount == 0 ?
                                                                        JunkCleanAdapter.Base.CheckedMode.CHECKED:
                                                                        JunkCleanAdapter.Base.CheckedMode.HALF_CHECKED;

                                                // Only a checked item moves the total, by the change
                                                // in its size. Example: a checked item grows from
                                                // 4096 to 8192 bytes, so the total loses 4096 and
                                                // gains 8192. A critical item was unchecked just
                                                // above, so its bytes never enter the total.
                                                if( childTmp.checkedMode==JunkCleanAdapter.Base.CheckedMode.CHECKED )
                                                {
                                                    mSelectedLSize -= childTmp.lSize;
                                                    mSelectedLSize += childSize;
                                                }

                                                // Stored after the total is adjusted, because that
                                                // adjustment needs the old size.
                                                childTmp.lSize = childSize;
                                                childTmp.icon = icon;
                                            }

                                            // The group size follows the engine's latest group
                                            // total, even when the item row was not found.
                                            groupTmp.lSize = groupSize;
                                        }
                                    }
                                    finally
                                    {
                                        mJunkCleanAdapter.rw.writeLock().unlock();
                                    }
                                }
                            };
                            sendNotify( notify );
                        }
                    }
                }
                finally
                {
                    result.rw.writeLock().unlock();
                }
            }


            lCurrent = System.currentTimeMillis();
            // Redraws at most once per 100 ms. Rows added between redraws appear with the next
            // redraw or with the final sort.
            if( lCurrent-m_lLastNotifyResultChangeTime>100 )
            {
                m_lLastNotifyResultChangeTime = lCurrent;

                ActCmn.Notify notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        mJunkCleanAdapter.notifyDataSetChanged();
                    }
                };
                sendNotify( notify );
            }
        }
    }

    /**
     * Receives the clean task's events. onDispatchAble tells the engine which groups and items the
     * user kept. onResultChanged removes rows as the engine reports them cleaned. onFinish opens
     * the finished screen with the result.
     */
    private class EngineCleanCallBack extends CallBack
    {
        private long m_lLastNotifyTextNotifyTime    = 0;
        private String m_strLastTextNotify          = "";
        private long m_lLastNotifyResultChangeTime  = 0;

        /**
         * The same reset as the scan's onBegin: banner at zero, progress cleared, size animation
         * on, list disabled.
         */
        @Override
        public void onBegin( Engine engine, int nTaskID, Param param  )
        {
            ActCmn.Notify notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    View banner = findViewById(R.id.banner);
                    UIStorageSizeTextView txt = (UIStorageSizeTextView) banner.findViewById(R.id.count);
                    txt.setIncludeUnit(false);
                    txt.setNumber(0);

                    mAniStorageSize = true;

                    UIGradientProgressView progressBar = (UIGradientProgressView) findViewById(R.id.progressV);
                    progressBar.setMax(10000);
                    progressBar.setProgress(0);

                    final ExpandableListView scrollView = (ExpandableListView) findViewById(R.id.expandableListView);
                    scrollView.setEnabled(false);
                }
            };
            sendNotify( notify );
        }

        /**
         * Cancel shows a toast, and finish hides the pause view. Both then reset the progress,
         * unregister this callback, enable the list and show the last text. Size animation is left
         * on here.
         */
        @Override
        public void onEnd( Engine engine, int nTaskID, Param param, boolean bCanceled )
        {
            ActCmn.Notify notify;
            if( bCanceled )
            {
                notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        Toast toast = Toast.makeText( ActJunkClean.this, R.string.Tip_CleanCanceled, Toast.LENGTH_SHORT );
                        toast.show();
                    }
                };
            }
            else
            {
                notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        findViewById( R.id.stopActView ).setVisibility( View.GONE );
                    }
                };
            }
            sendNotify( notify );

            // Reset directly, so the pause toggle stops acting once the task has ended.
            mEngineCleanTaskID = -1;

            notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    UIGradientProgressView progressBar = (UIGradientProgressView)findViewById( R.id.progressV );
                    progressBar.setMax( 10000 );
                    progressBar.setProgress( 0 );

                    AppMain.getInstance().getEngine().unregistCallBack( EngineCleanCallBack.this );
                    mAniStorageSize = true;
                    final ExpandableListView scrollView = (ExpandableListView)findViewById( R.id.expandableListView );
                    scrollView.setEnabled( true );
                    if( !m_strLastTextNotify.isEmpty() )
                    {
                        TextView topic = (TextView)findViewById( R.id.topic );
                        if( topic!=null )
                        {
                            topic.setText( m_strLastTextNotify );
                        }
                    }
                }
            };
            sendNotify( notify );
        }

        @Override
        public void onPause( Engine engine, int nTaskID, Param param )
        {
            ActCmn.Notify notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    Toast toast = Toast.makeText( ActJunkClean.this, R.string.Tip_CleanPaused, Toast.LENGTH_SHORT );
                    toast.show();
                }
            };
            sendNotify( notify );
        }

        @Override
        public void onResume( Engine engine, int nTaskID, Param param )
        {
            ActCmn.Notify notify = new ActCmn.Notify()
            {
                @Override
                public void onNotify()
                {
                    Toast toast = Toast.makeText( ActJunkClean.this, R.string.Tip_CleanResumed, Toast.LENGTH_SHORT );
                    toast.show();
                }
            };
            sendNotify( notify );
        }

        /**
         * Applies the final deltas. For a CleanResult it then shows a toast and stores the current
         * time as LastCleanTime. It opens ActCleanFinished with the result serialised in a Bundle
         * under result, nested in the intent extra bundle, and closes this screen.
         */
        @Override
        public void onFinish( Engine engine, int nTaskID, Param param, Result result )
        {
            onResultChanged( engine, nTaskID, param, result );
            if( result instanceof CleanResult )
            {
                final CleanResult cleanResult = (CleanResult) result;

                ActCmn.Notify notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        Toast toast = Toast.makeText(ActJunkClean.this, R.string.Tip_CleanEnd, Toast.LENGTH_SHORT);
                        toast.show();

                        Intent i = new Intent(ActJunkClean.this, ActCleanFinished.class);

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("result", cleanResult);
                        i.putExtra("bundle", bundle);

                        Setting.getInstance().setLong("LastCleanTime", System.currentTimeMillis());

                        startActivity(i);
                        finish();
                    }
                };
                ActJunkClean.this.sendNotify(notify);
            }
        }

        /**
         * The engine asks this for groups and items, and it answers under the adapter's read lock.
         * A group passes while it is in the map and not UNCHECKED, so HALF_CHECKED groups pass. An
         * item passes when its group and the item are both found and it is not UNCHECKED. Any
         * other data passes.
         */
        @Override
        public boolean onDispatchAble( Engine engine, int nTaskID, Object data )
        {
            if( data instanceof GarbageGroup )
            {
                final GarbageGroup gg = (GarbageGroup)data;

                mJunkCleanAdapter.rw.readLock().lock();
                try
                {
                    JunkCleanAdapter.Group groupTmp = mJunkCleanAdapter.mGroupTree.get( gg.type );
                    if( groupTmp==null )
                    {
                        return false;
                    }

                    if( groupTmp.checkedMode== JunkCleanAdapter.Base.CheckedMode.UNCHECKED )
                    {
                        return false;
                    }
                }
                finally
                {
                    mJunkCleanAdapter.rw.readLock().unlock();
                }

                return true;
            }
            else if( data instanceof Garbage )
            {
                final Garbage garbage = (Garbage)data;

                mJunkCleanAdapter.rw.readLock().lock();
                try
                {
                    JunkCleanAdapter.Group groupTmp = mJunkCleanAdapter.mGroupTree.get( garbage.gg.type );
                    if( groupTmp==null )
                    {
                        return false;
                    }

                    JunkCleanAdapter.Child childTmp = groupTmp.listChildTree.get( garbage.strKey );
                    if( childTmp==null )
                    {
                        return false;
                    }

                    if( childTmp.checkedMode== JunkCleanAdapter.Base.CheckedMode.UNCHECKED )
                    {
                        return false;
                    }
                }
                finally
                {
                    mJunkCleanAdapter.rw.readLock().unlock();
                }
            }

            return true;
        }

        @Override
        public void onProgress( Engine engine, int nTaskID, Param param, String key, long lCurrent, long lTotal )
        {
            // The same key and range checks as the scan's onProgress.
            if( key.compareTo("TotalItemCount")==0 )
            {
                ActCmn.Notify notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        if( lCurrent<=lTotal && lTotal>0 && lCurrent>=0 )
                        {
                            UIGradientProgressView progressBar = (UIGradientProgressView)findViewById( R.id.progressV );
                            progressBar.setProgress( (int)lCurrent );
                            progressBar.setMax( (int)lTotal );
                            progressBar.updateGradient();
                        }
                    }
                };
                sendNotify( notify );
            }
        }

        @Override
        public void onTextNotify( Engine engine, int nTaskID, Param param, final String str )
        {
            long lCurrent = System.currentTimeMillis();
            // The same 100 ms limit and kept last text as the scan's text handler.
            if( lCurrent-m_lLastNotifyTextNotifyTime>100 )
            {
                m_lLastNotifyTextNotifyTime = lCurrent;
                m_strLastTextNotify         = str;

                ActCmn.Notify notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        TextView txt = (TextView)findViewById( R.id.topic );
                        if( txt!=null )
                        {
                            txt.setText( str );
                        }
                    }
                };
                sendNotify( notify );
            }
            else
            {
                m_strLastTextNotify = str;
            }
        }

        @Override
        public void onResultChanged( Engine engine, int nTaskID, Param param, Result result )
        {
            // Scan results and other types are ignored.
            if( !(result instanceof CleanResult) )
            {
                return;
            }

            CleanParam      cleanParam = (CleanParam) param;
            final CleanResult  cleanResult  = (CleanResult)result;

            ActCmn.Notify notify ;
            try
            {
                result.rw.writeLock().lock();

                // The banner shows the cleaned bytes plus the current step's bytes. Example: 10000
                // cleaned and 500 in the current step shows 10500.
                final long lCleanSize = cleanResult.lCleanSize + cleanResult.lCleanStepSize;

                notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        View banner = findViewById(R.id.banner);
                        UIStorageSizeTextView txt = (UIStorageSizeTextView) banner.findViewById(R.id.count);
                        txt.setIncludeUnit( false );

                        if( mAniStorageSize )
                        {
                            txt.setNumberAnimation(lCleanSize);
                        }
                        else
                        {
                            txt.setNumber(lCleanSize);
                        }
                    }
                };
                sendNotify( notify );

                // Group deltas remove whole groups and item deltas remove single items. Each
                // removal uses the row's nIndex and then renumbers the rest, keeping nIndex equal
                // to position.
                while( !cleanResult.deltas.isEmpty() )
                {
                    Result.DeltaInfo delta = cleanResult.deltas.poll();

                    if( delta.o instanceof GarbageGroup )
                    {
                        final Cmn.GARBAGE_TYPE type = ((GarbageGroup) delta.o).type;

                        notify = new ActCmn.Notify()
                        {
                            @Override
                            public void onNotify()
                            {
                                try
                                {
                                    mJunkCleanAdapter.rw.writeLock().lock();

                                    JunkCleanAdapter.Group groupTmp = mJunkCleanAdapter.mGroupTree.get(type);
                                    if (groupTmp != null)
                                    {
                                        // An nIndex outside the list skips the list removal; the
                                        // map entry is removed either way.
                                        if( groupTmp.nIndex>=0 && groupTmp.nIndex<mJunkCleanAdapter.mGroupList.size() )
                                        {
                                            mJunkCleanAdapter.mGroupList.remove( groupTmp.nIndex );
                                        }

                                        mJunkCleanAdapter.mGroupTree.remove(type);

                                        for( int i=0; i<mJunkCleanAdapter.mGroupList.size(); i++ )
                                        {
                                            JunkCleanAdapter.Group group = mJunkCleanAdapter.mGroupList.get( i );
                                            group.nIndex = i;
                                        }

                                        mJunkCleanAdapter.notifyDataSetChanged();
                                    }
                                }
                                finally
                                {
                                    mJunkCleanAdapter.rw.writeLock().unlock();
                                }
                            }
                        };
                        sendNotify( notify );

                    }
                    else if( delta.o instanceof Garbage )
                    {
                        final Garbage       garbage = (Garbage)delta.o;
                        final Cmn.GARBAGE_TYPE type = garbage.gg.type;
                        final String        key    = garbage.strKey;
                        // The group's new total after this item. It is applied to the group even
                        // when the item row is not found.
                        final long          size   = garbage.gg.lExpectCleanSize;

                        notify = new ActCmn.Notify()
                        {
                            @Override
                            public void onNotify()
                            {
                                try
                                {
                                    mJunkCleanAdapter.rw.writeLock().lock();

                                    JunkCleanAdapter.Group groupTmp = mJunkCleanAdapter.mGroupTree.get(type);
                                    if (groupTmp != null)
                                    {
                                        JunkCleanAdapter.Child childTmp = groupTmp.listChildTree.get(key);
                                        if (childTmp != null)
                                        {
                                            if( childTmp.nIndex>=0 && childTmp.nIndex<groupTmp.listChild.size() )
                                            {
                                                groupTmp.listChild.remove( childTmp.nIndex );
                                            }

                                            groupTmp.listChildTree.remove(key);
                                            // Renumbering keeps each remaining item's nIndex equal
                                            // to its position, so the next removal by index hits
                                            // the right row. Example: removing index 1 from items
                                            // at 0, 1 and 2 moves the last one to 1.
                                            for( int j=0; j<groupTmp.listChild.size(); j++ )
                                            {
                                                groupTmp.listChild.get( j ).nIndex = j;
                                            }
                                        }

                                        groupTmp.lSize = size;
                                    }
                                }
                                finally
                                {
                                    mJunkCleanAdapter.rw.writeLock().unlock();
                                }
                            }
                        };
                        sendNotify( notify );
                    }
                    else if( delta.o instanceof GarbageFile )
                    {
                        GarbageFile gf = (GarbageFile)delta.o;
                    }
                }
            }
            finally
            {
                result.rw.writeLock().unlock();
            }

            // Redraws at most once per 100 ms. Item removals between redraws appear with the next
            // one, while group removals redraw at once.
            long lCurrent = System.currentTimeMillis();
            if( lCurrent-m_lLastNotifyResultChangeTime>100 )
            {
                m_lLastNotifyResultChangeTime = lCurrent;

                notify = new ActCmn.Notify()
                {
                    @Override
                    public void onNotify()
                    {
                        mJunkCleanAdapter.notifyDataSetChanged();
                    }
                };
                sendNotify( notify );
            }
        }
    }
}
