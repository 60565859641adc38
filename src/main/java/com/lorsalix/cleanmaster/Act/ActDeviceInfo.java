/*
 * Shows a device information screen: hardware summary, CPU and battery temperature gauges, storage
 * and RAM usage, CPU and GPU details, and a checklist of sensors. onCreate builds every section
 * once through initCaption and findViews. While the activity is resumed, a DeviceInfoUpdateThread
 * wakes about every two seconds and posts an UpdateNotify through sendNotify to the main-thread
 * InternalHandler, whose onNotify refreshes per-core CPU frequencies, sensor temperatures, the CPU
 * gauge and the GPU clock. The expand/collapse state of the CPU table, temperature details and
 * feature list lives in Setting under shared keys; click handlers and the refresh both read these
 * keys, and onDestroy resets them to false. onResume registers a battery receiver and starts the
 * thread, and onPause unregisters the receiver and joins the thread.
 */
package com.lorsalix.cleanmaster.Act;

import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfoHelper;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICircleProgressBar;

import java.text.NumberFormat;

/**
 * Activity for the device info page; the view-building methods all assume setContentView has
 * already run in onCreate.
 */
public class ActDeviceInfo extends ActivityEx {



                                                          // INTERNAL TYPE AND VARIABLE

    public class DeviceInfoUpdateThread extends ThreadEx
    {
                                                // INTERNAL FUNCTION
        public DeviceInfoUpdateThread(String strName)
        {
            super(strName);
        }

        /**
         * Loops until m_bStopCmd is set. Each pass posts one UpdateNotify to the main thread, then
         * waits 20 steps of 100 ms. The stop flag is checked between steps, so after onPause asks
         * it to stop, join returns within roughly 100 ms instead of up to 2 s.
         */
        @Override
        public void run()
        {
            while(true)
            {
                // Checked before posting, so no new refresh is queued once a stop has been
                // requested.
                if (m_bStopCmd)
                    break;

                // 发送通知通知更新UI
                class UpdateNotify extends ActCmn.Notify
                {
                    /**
                     * Runs on the main thread, because InternalHandler calls it from
                     * dispatchMessage, so touching views here is allowed; a new instance is
                     * created on every pass of the loop.
                     */
                    @Override
                    public void onNotify()
                    {
                        // 更新CPU频率信息
                        if(Setting.getInstance().getBoolean("CpuInfoExpanded", false))
                        {
                            // Rows after lastVisibleItem are the per-core rows that the expand
                            // click in initDeviceCpuInfoV adds; until that click has run, the
                            // table has no such rows and nothing is updated.
                            TableLayout tableLayout = (TableLayout)findViewById(R.id.deviceCpuLayout).findViewById(R.id.tableLayout);
                            View view = findViewById(R.id.lastVisibleItem);
                            int index = tableLayout.indexOfChild(view);
                            // Example: if lastVisibleItem is at index 3 and the table has 8
                            // children, rows 4 to 7 are refreshed and map to cores 0 to 3.
                            if(tableLayout.getChildCount() > index + 1)
                            {
                                for(int i = index + 1; i < tableLayout.getChildCount(); i++)
                                {
                                    TextView text1 = (TextView)tableLayout.getChildAt(i).findViewById(R.id.text1);
                                    TextView text2 = (TextView)tableLayout.getChildAt(i).findViewById(R.id.text2);
                                    // The frequency array is read again for every row, but only
                                    // the entry for that row's core is used.
                                    int[] cpuCurFreq = DeviceInfoHelper.getCurCpuFreq();
                                    // 行 index + 1 + k 对应 CPU k
                                    int core = i - index - 1;
                                    // Skips rows whose core number is beyond what the helper
                                    // reports this time, instead of indexing past the array.
                                    if(core < cpuCurFreq.length)
                                    {
                                        text1.setText(String.format("%1$s%2$d", AppMain.getInstance().getResources().getString(R.string.device_cpu), core));
                                        // A frequency of 0 is shown as the stopped text; any other
                                        // value is printed followed by the frequency unit.
                                        text2.setText(cpuCurFreq[core] == 0 ? AppMain.getInstance().getResources().getString(R.string.device_cpu_stopped)
                                                : String.format("%1$d%2$s",cpuCurFreq[core] , AppMain.getInstance().getResources().getString(R.string.unit_freq)));
                                    }
                                }
                            }
                        }

                        // 更新传感器温度信息
                        View layout = findViewById(R.id.deviceTemperatureLayout);

                        // The same key that the temperature expand button toggles; details are
                        // refreshed only while they are shown.
                        boolean isTemperatureDetailExpand = Setting.getInstance().getBoolean("TempDetailExpanded", false);
                        // Fresh readings on every pass; each entry holds a label at [0] and a
                        // value at [1].
                        String[][] strSensorsTemp = DeviceInfoHelper.getDevicesAvailableTemps(true, true);

                        LinearLayout linearLayout = (LinearLayout)layout.findViewById(R.id.tempDetailLayout);
                        if(isTemperatureDetailExpand)
                        {
                            // Detail rows are built once, on the first expansion, from an earlier
                            // reading. The loop indexes strSensorsTemp by row position, so it
                            // relies on the fresh array having at least as many entries, in the
                            // same order.
                            int count = linearLayout.getChildCount() ;
                            if( count > 0)
                            {
                                for(int i = 0; i < count; i++)
                                {
                                    ((TextView)(((ViewGroup)linearLayout.getChildAt(i)).getChildAt(1))).setText(strSensorsTemp[i][1]);
                                }
                            }
                        }

                        ((UICircleProgressBar)layout.findViewById(R.id.cpuTempWidget).findViewById(R.id.progressBar)).setProgress(Integer.parseInt(DeviceInfoHelper.getCpuAveTemp(false, false)) * 100);

                        // 更新GPU频率信息
                        View gpuLayout = findViewById(R.id.deviceGpuLayout);
                        // initDeviceGpuInfoV hides this section when no GPU info is available, so
                        // the clock is then not read at all.
                        if(gpuLayout.getVisibility() == View.VISIBLE)
                        {
                            ((TextView)gpuLayout.findViewById(R.id.clockSpeed)).setText(DeviceInfoHelper.getGpuCurClockSpeed());
                        }
                    }
                }
                // The notify is handed to the main-thread handler; all view work happens there,
                // not on this thread.
                sendNotify(new UpdateNotify());


                // Splits the two-second wait into 100 ms steps, so the stop flag is noticed
                // quickly.
                for(int i = 0; i < 20; i++)
                {
                    try
                    {
                        sleep(100);
                        if(m_bStopCmd)
                            break;
                    }
                    catch(InterruptedException e){
                        // onPause interrupts the thread to cut the sleep short. Breaking here only
                        // leaves the wait loop; the outer loop's stop-flag check decides whether
                        // run ends.
                        break;
                    } catch (Exception e)
                    {
                        // Any other failure is logged and also ends the current wait early.
                        Log.e("CleanMaster.Exception", Cmn.getStackTrace(e));
                        break;
                    }
                }

            }
        }

        /**
         * Called from onPause together with interrupt; the field is volatile, so the worker sees
         * the write on its next check.
         */
        public void setStopCmd()
        {
            m_bStopCmd = true;
        }

                                                // INTERNAL VARIABLE
        private volatile boolean           m_bStopCmd       = false;                               // 退出命令
    }

                                                          // INTERNAL VARIABLE
    private DeviceInfoHelper.BatteryInfoReceiver mBatteryInfoReceiver;
    /**
     * Built once in onCreate and reused for every registration in onResume.
     */
    private IntentFilter                mBatteryReceiverIntentFilter;
    /**
     * With a value of 2, rows 0 and 1 of the feature table stay visible when the list is
     * collapsed.
     */
    private final int                   DEFAULT_VISIBLE_OTHER_FEATURES_COUNT = 2;


    /**
     * Created with the activity, so it is bound to the main thread's looper; messages sent from
     * the worker are therefore handled on the UI thread. It is also passed to the battery receiver
     * in onResume.
     */
    private final Handler               m_h                 = new InternalHandler();
    /**
     * Null whenever the activity is paused; onPause clears it after joining, so onResume always
     * starts a new thread object.
     */
    private DeviceInfoUpdateThread      mDUpdateThd         = null;                                 // 数据Updata线程

                                                // INTERNAL TYPE AND VARIABLE
    private static class InternalHandler extends Handler
    {
        /**
         * Runs the normal Handler dispatch first, then, if the payload is an ActCmn.Notify, calls
         * its onNotify; messages with other payloads get only the default handling.
         */
        @Override
        public void dispatchMessage(Message msg)
        {
            super.dispatchMessage(msg);
            if(msg.obj != null && msg.obj instanceof ActCmn.Notify)
                ((ActCmn.Notify)msg.obj).onNotify();
        }
    }



                                                          // INTERNAL FUNCTION
    private void findViews()
    {
        // Each init method looks up its own card in the inflated layout; findViews must run after
        // setContentView.
        initDeviceBaseInfoV();
        initDeviceTempInfoV();
        initDeviceSdcardInfoV();
        initDeviceRamInfoV();
        initDeviceCpuInfoV();
        initDeviceGpuInfoV();
        initOtherFeaturesVs();
    }

    /**
     * Sets up the title bar: the back button records a click counter and closes the activity, and
     * the title text comes from a string resource.
     */
    private void initCaption()
    {
        View view = findViewById(R.id.caption);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStat().counter("UI.Click.ActDeviceInfo.Back");
                finish();
            }
        });

        String homeTxt = getResources().getString(R.string.content_list_action_deviceinfo);
        TextView txt = ((TextView)findViewById(R.id.caption).findViewById(R.id.indexTxt));
        txt.setText(homeTxt);
    }

    /**
     * Fills the summary card once; none of these values are refreshed later by the update thread.
     */
    private void initDeviceBaseInfoV()
    {
        View view = findViewById(R.id.deviceBaseLayout);
        ((TextView)view.findViewById(R.id.manufacturer)).setText(DeviceInfoHelper.getManufactor());      // 设备制造商
        ((TextView)view.findViewById(R.id.deviceName)).setText(DeviceInfoHelper.getDeviceName());                      // 设备名称
        ((TextView)(view.findViewById(R.id.cpuManufacture))).setText(DeviceInfoHelper.getCpuManufacturer()[0]);         // CPU厂商

        // Element [1] of getCpuManufacturer is the model line; when it is empty the field is
        // hidden rather than left blank.
        if(TextUtils.isEmpty(DeviceInfoHelper.getCpuManufacturer()[1]))                                              // CPU型号
        {
            view.findViewById(R.id.cpuDetail).setVisibility(View.GONE);
        }
        else {
            ((TextView)(view.findViewById(R.id.cpuDetail))).setText( DeviceInfoHelper.getCpuManufacturer()[1]);
        }

        ((TextView)(view.findViewById(R.id.screenSize))).setText(String.format("%1$s%2$s", DeviceInfoHelper.getScreenSize(this), AppMain.getInstance().getResources().getString(R.string.unit_inch)));
        ((TextView)(view.findViewById(R.id.ram))).setText((DeviceInfoHelper.getTotalRam(true, true)));
        ((TextView)(view.findViewById(R.id.storage))).setText(String.format("%1$s %2$s", getResources().getString(R.string.device_internal_mark), DeviceInfoHelper.getTotalStorage(true,true)));

        // The two-element array is printed as element 1, then x, then element 0.
        int[] screenMetrics = DeviceInfoHelper.getScreenResolution(this);
        ((TextView)(view.findViewById(R.id.resolution))).setText(String.format("%1$sx%2$s", screenMetrics[1], screenMetrics[0]));

        // Argument 1 is labelled as the front camera. Any value of 0 or below shows the
        // no-permission text instead of a size.
        float cameraSize = DeviceInfoHelper.getCameraMegaPixels(1);
        if(cameraSize > 0)
            ((TextView)(view.findViewById(R.id.frontCamera))).setText(String.format("%1$s : %2$s %3$s", getResources().getString(R.string.device_camera_front), cameraSize, getResources().getString(R.string.unit_mega_pixel) ));
        else
            ((TextView)(view.findViewById(R.id.frontCamera))).setText(getResources().getString(R.string.device_no_permission));

        // Argument 0 is labelled as the rear camera. A value of 0 or below hides the field, and
        // its text is set anyway.
        cameraSize = DeviceInfoHelper.getCameraMegaPixels(0);
        if(cameraSize > 0) {
            view.findViewById(R.id.rearCamera).setVisibility(View.VISIBLE);
            ((TextView) (view.findViewById(R.id.rearCamera))).setText(String.format("%1$s : %2$s %3$s", getResources().getString(R.string.device_camera_rear), cameraSize, getResources().getString(R.string.unit_mega_pixel)));
        }
        else {
            view.findViewById(R.id.rearCamera).setVisibility(View.GONE);
            ((TextView) (view.findViewById(R.id.rearCamera))).setText(getResources().getString(R.string.device_no_permission));
        }


        ((TextView)(view.findViewById(R.id.androidVersion))).setText(DeviceInfoHelper.getAndroidVersion());
    }

    /**
     * Fills the CPU card and wires its expand button. Per-core rows are created lazily on the
     * first expansion and are later refreshed by UpdateNotify.
     */
    private void initDeviceCpuInfoV()
    {
        // Final so the click handler can use it as the number of per-core rows to build.
        final int coresNumber = DeviceInfoHelper.getCpuCoresNum();

        View view = findViewById(R.id.deviceCpuLayout);

        ((TextView)view.findViewById(R.id.modelName)).setText(DeviceInfoHelper.getCpuManufacturer()[0]);
        if(TextUtils.isEmpty(DeviceInfoHelper.getCpuManufacturer()[1]))
        {
            view.findViewById(R.id.modelNum).setVisibility(View.GONE);
        }
        else
        {
            ((TextView)view.findViewById(R.id.modelNum)).setText(DeviceInfoHelper.getCpuManufacturer()[1]);
        }

        ((TextView)view.findViewById(R.id.coresNum)).setText(String.valueOf(coresNumber));
        ((TextView)view.findViewById(R.id.clockRange)).setText(String.format("%1$s%2$s-%3$s%4$s", String.valueOf(DeviceInfoHelper.getMinCpuFreq() / 1000),
                AppMain.getInstance().getResources().getString(R.string.unit_freq),
                String.valueOf(DeviceInfoHelper.getMaxCpuFreq() / 1000),
                AppMain.getInstance().getResources().getString(R.string.unit_freq)));

        final TableLayout tableLayout = (TableLayout)view.findViewById(R.id.tableLayout);
        final ImageButton expandMark = (ImageButton)view.findViewById(R.id.expandMark);

        // Computed once. Rows up to and including lastVisibleItem are static; everything after it
        // is a per-core row that is collapsed or expanded.
        final int index = tableLayout.indexOfChild(findViewById(R.id.lastVisibleItem));
        expandMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expanded state is taken from Setting, not from the views, so it must stay in
                // step with the rows; onDestroy resets it to false for the next instance.
                boolean isExpanded = Setting.getInstance().getBoolean("CpuInfoExpanded", false);
                if (isExpanded)
                {
                    // Collapsing only hides the per-core rows; they stay in the table for later
                    // re-expansion and refresh.
                    for (int i = 0; i < tableLayout.getChildCount(); i++) {
                        if (i > index)
                        {
                            tableLayout.getChildAt(i).setVisibility(View.GONE);
                        }
                    }

                    expandMark.setImageDrawable(getResources().getDrawable(R.mipmap.ic_arrow_down));
                } else {
                    // No rows after index means this is the first expansion, so one row per core
                    // is built; later expansions only unhide the existing rows.
                    if (tableLayout.getChildCount() == index + 1) {
                        for (int i = 0; i < coresNumber; i++) {
                            TableLayout.LayoutParams rowParam = new TableLayout.LayoutParams();
                            TableRow tableRow = new TableRow(AppMain.getInstance());
                            TextView textView1 = new TextView(AppMain.getInstance());
                            // The ids text1 and text2 are how UpdateNotify finds the cells to
                            // refresh.
                            textView1.setId(R.id.text1);
                            TableRow.LayoutParams param2 = new TableRow.LayoutParams();
                            param2.height = AppMain.getInstance().getResources().getDimensionPixelSize(R.dimen.card_default_row_height);
                            tableRow.addView(textView1, param2);

                            TextView textView2 = new TextView(AppMain.getInstance());
                            textView2.setId(R.id.text2);
                            textView2.setGravity(Gravity.END);

                            TableRow.LayoutParams param3 = new TableRow.LayoutParams();
                            param3.height = AppMain.getInstance().getResources().getDimensionPixelSize(R.dimen.card_default_row_height);
                            tableRow.addView(textView2, param3);

                            tableLayout.addView(tableRow, rowParam);

                            textView1.setText(String.format("%1$s%2$d", AppMain.getInstance().getResources().getString(R.string.device_cpu), i));
                            textView1.setTextColor(AppMain.getInstance().getResources().getColor(R.color.text_primary));
                            // Indexes the current frequency array with i, from 0 to coresNumber -
                            // 1; a value of 0 is shown as stopped, the same rule the refresh uses.
                            textView2.setText(DeviceInfoHelper.getCurCpuFreq()[i] == 0 ? AppMain.getInstance().getResources().getString(R.string.device_cpu_stopped)
                                    : String.format("%1$d%2$s", DeviceInfoHelper.getCurCpuFreq()[i], AppMain.getInstance().getResources().getString(R.string.unit_freq)));
                            textView2.setTextColor(AppMain.getInstance().getResources().getColor(R.color.text_secondary));
                        }
                    } else {
                        for (int i = 0; i < tableLayout.getChildCount(); i++) {
                            if (tableLayout.getChildAt(i).getVisibility() != View.VISIBLE) {
                                tableLayout.getChildAt(i).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    expandMark.setImageDrawable(getResources().getDrawable(R.mipmap.ic_arrow_up));
                }

                // 最后再存入Setting
                Setting.getInstance().setBoolean("CpuInfoExpanded", !isExpanded);
            }
        });
    }

    /**
     * Fills the GPU card. Vendor and model come from the Setting keys GPUVendor and GPUModel
     * rather than from DeviceInfoHelper, and spaces are stripped from the model.
     */
    private void initDeviceGpuInfoV()
    {
        View view = findViewById(R.id.deviceGpuLayout);
        final boolean available = DeviceInfoHelper.isGpuInfoAvailable();

        // The texts below are still filled while the card is hidden; the refresh checks this
        // visibility before reading the clock.
        if(!available)
            view.setVisibility(View.GONE);

        ((TextView)view.findViewById(R.id.manufacturer)).setText(Setting.getInstance().getString("GPUVendor", ""));
        ((TextView)view.findViewById(R.id.model)).setText(String.format("%1$s / %2$s", Setting.getInstance().getString("GPUModel", "").replace(" ", ""), DeviceInfoHelper.getGpuMaxClockSpeed()));
        ((TextView)view.findViewById(R.id.clockSpeed)).setText(DeviceInfoHelper.getGpuCurClockSpeed());
    }

    /**
     * Shows used and total RAM as a single text line, filled once.
     */
    private void initDeviceRamInfoV()
    {
        View view = findViewById(R.id.deviceRamLayout);

        ((TextView)view.findViewById(R.id.text2)).setText(String.format("%1$s %2$s / %3$s%4$s", getString(R.string.device_used), DeviceInfoHelper.getUsedRam(true, true),
                getString(R.string.device_total), DeviceInfoHelper.getTotalRam(true, true)));

        // The action view only records a click counter, and it is hidden right after the listener
        // is attached.
        View actionView = view.findViewById(R.id.action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStat().counter("UI.Click.ActDeviceInfo.RamInfo");
            }
        });

       actionView.setVisibility(View.GONE);
    }

    /**
     * Same pattern as the RAM card, but for storage usage.
     */
    private void initDeviceSdcardInfoV()
    {
        View view = findViewById(R.id.deviceSdcardLayout);
        ((TextView)view.findViewById(R.id.text2)).setText(String.format("%1$s %2$s / %3$s%4$s", getString(R.string.device_used), DeviceInfoHelper.getUsedStorage(true, true),
                getString(R.string.device_total), DeviceInfoHelper.getTotalStorage(true, true)));

        View actionView = view.findViewById(R.id.action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStat().counter("UI.Click.ActDeviceInfo.SDCardInfo");
            }
        });

       actionView.setVisibility(View.GONE);
    }

    /**
     * 读取传感器的温度信息并更新
     */
    private void initDeviceTempInfoV()
    {

        // Final because the anonymous listeners below use it to reach the detail layout.
        final View layout = findViewById(R.id.deviceTemperatureLayout);

        // 上半部分的Cpu Temperature Progress
        final View cpuView = layout.findViewById(R.id.cpuTempWidget);
        // The CPU gauge's progress is set to the temperature times 100, both here and in
        // UpdateNotify.
        final UICircleProgressBar cpuProgressBar = (UICircleProgressBar) cpuView.findViewById(R.id.progressBar);
        cpuProgressBar.setSecondaryBoardColor(getResources().getColor(R.color.color_base_text_orange));
        // A one-element-style array lets the anonymous listener store sizes in an effectively
        // final local; index 0 is the primary text, index 1 the subtitle.
        final float[] cpuTextSize = new float[2];
        ViewTreeObserver vto = cpuProgressBar.getViewTreeObserver();
        // The bar's width is 0 until it has been laid out, so sizing waits for the first global
        // layout.
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removes itself so the sizing runs once; the removeOnGlobalLayoutListener name
                // exists from API 16, and older systems use removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cpuProgressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    cpuProgressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // 边框
                cpuProgressBar.setBoraderWidth((int)(cpuProgressBar.getWidth() * 0.04));

                // Text sizes scale with the gauge: for a 500 px wide bar, the border is 20 px and
                // the texts are 41 px and 42.5 px.
                cpuTextSize[0] = cpuProgressBar.getWidth() * 0.082f;
                cpuTextSize[1] = cpuProgressBar.getWidth() * 0.085f;

                // Sets the first CPU reading as soon as the gauge has a size, without waiting two
                // seconds for the thread.
                int temp = Integer.parseInt(DeviceInfoHelper.getCpuAveTemp(false, false));
                cpuProgressBar.setProgress(temp * 100);

                // 显示文字
                TextView primaryTxt = (TextView)cpuView.findViewById(R.id.progressPrimaryTxt);
                TextView subTxt = (TextView)cpuView.findViewById(R.id.progressSubTxt);

                subTxt.setText(ActDeviceInfo.this.getResources().getString(R.string.device_cpu));

                // 显示文字大小
                TextPaint tp =primaryTxt.getPaint();
                TextPaint sp = subTxt.getPaint();
                tp.setTextSize(cpuTextSize[0]);
                sp.setTextSize(cpuTextSize[1]);

                primaryTxt.setTextColor(ActDeviceInfo.this.getResources().getColor(R.color.text_secondary));
                subTxt.setTextColor(ActDeviceInfo.this.getResources().getColor(R.color.main_blue));
            }
        });

        // 上半部分右部的说明区域
        cpuView.findViewById(R.id.descLayout).setVisibility(View.GONE);

        // 设置Progress的进度改变监听
        cpuProgressBar.setProgressChangeListener(new UICircleProgressBar.ProgressChangeListener()
        {
            @Override
            public void onChange(int value)
            {
                // The label shows the temperature only when getMax() is 10000: for example, a
                // reading of 45 gives progress 4500, and 4500 / 10000 × 100 = 45.
                float percent = 100.0f * value / cpuProgressBar.getMax();

                // 格式化显示
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                // 设置精确到小数位的位数
                numberFormat.setMaximumFractionDigits(0);
                // 百分比的字符串
                String percentValue = numberFormat.format(percent);
                // The rounded number is followed by the temperature unit string; the
                // fraction-digit limit of 0 drops decimals.
                String fullTag = percentValue + ActDeviceInfo.this.getResources().getString(R.string.unit_temperature_full);

                // 显示UI
                TextView primaryTxt = (TextView)cpuView.findViewById(R.id.progressPrimaryTxt);
                primaryTxt.setText(fullTag);
            }
        });

        // Tapping the gauge only records a statistics counter.
        cpuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStat().counter("UI.Click.ActDeviceInfo.CPUTempProgress");
            }
        });

        // 温度的Progress
        final View batteryView = layout.findViewById(R.id.batteryTempWidget);
        // Sized the same way as the CPU gauge; unlike the CPU layout pass, this listener sets no
        // progress value.
        final float[] batteryTextSize = new float[2];
        final UICircleProgressBar batteryProgressBar = (UICircleProgressBar) batteryView.findViewById(R.id.progressBar);
        batteryProgressBar.setSecondaryBoardColor(getResources().getColor(R.color.color_base_text_orange));

        ViewTreeObserver viewTreeObserver = batteryProgressBar.getViewTreeObserver();
        // Also waits for the first layout so getWidth is non-zero, then removes itself.
        viewTreeObserver.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    batteryProgressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    batteryProgressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // 边框
                batteryProgressBar.setBoraderWidth((int)(batteryProgressBar.getWidth() * 0.04));

                batteryTextSize[0] = batteryProgressBar.getWidth() * 0.082f;
                batteryTextSize[1] = batteryProgressBar.getWidth() * 0.085f;

                // 显示文字
                TextView primaryTxt = (TextView)batteryView.findViewById(R.id.progressPrimaryTxt);
                TextView subTxt = (TextView)batteryView.findViewById(R.id.progressSubTxt);

                subTxt.setText(ActDeviceInfo.this.getResources().getString(R.string.device_battery));

                // 显示文字大小
                TextPaint tp =primaryTxt.getPaint();
                TextPaint sp = subTxt.getPaint();
                tp.setTextSize(batteryTextSize[0]);
                sp.setTextSize(batteryTextSize[1]);

                primaryTxt.setTextColor(ActDeviceInfo.this.getResources().getColor(R.color.text_secondary));
                subTxt.setTextColor(ActDeviceInfo.this.getResources().getColor(R.color.main_blue));
            }
        });

        // 上半部分右部的说明区域
        batteryView.findViewById(R.id.descLayout).setVisibility(View.GONE);

        // 设置Progress的进度改变监听
        batteryProgressBar.setProgressChangeListener(new UICircleProgressBar.ProgressChangeListener()
        {
            @Override
            public void onChange(int value)
            {
                // Same scaling as the CPU gauge; the label follows whatever progress value the bar
                // is given.
                float percent = 100.0f * value / batteryProgressBar.getMax();

                // 格式化显示
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                // 设置精确到小数位的位数
                numberFormat.setMaximumFractionDigits(0);
                // 百分比的字符串
                String percentValue = numberFormat.format(percent);
                String fullTag = percentValue + ActDeviceInfo.this.getResources().getString(R.string.unit_temperature_full);

                // 显示UI
                TextView primaryTxt = (TextView)batteryView.findViewById(R.id.progressPrimaryTxt);
                primaryTxt.setText(fullTag);
            }
        });

        // Tapping the gauge only records a statistics counter.
        batteryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStat().counter("UI.Click.ActDeviceInfo.BatteryTempProgress");
            }
        });

        // 底部的温度信息
        final ImageButton expandMark = (ImageButton)layout.findViewById(R.id.expandMark);
        // Read once here and captured by the click handler, which builds the detail rows from this
        // snapshot.
        final String[][] strSensorsTemp = DeviceInfoHelper.getDevicesAvailableTemps(true, true);
        // With no temperature entries, the expand button's parent row is hidden, so the details
        // can never be opened.
        if(strSensorsTemp.length < 1)
        {
            ViewGroup viewGroup = (ViewGroup) expandMark.getParent();
            viewGroup.setVisibility(View.GONE);
        }

        expandMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the detail list by the Setting key, which UpdateNotify also reads to
                // decide whether to refresh the rows.
                boolean isTemperatureDetailExpand = Setting.getInstance().getBoolean("TempDetailExpanded", false);
                LinearLayout linearLayout = (LinearLayout)layout.findViewById(R.id.tempDetailLayout);
                if(isTemperatureDetailExpand)
                {
                    linearLayout.setVisibility(View.GONE);
                    expandMark.setImageDrawable(getResources().getDrawable(R.mipmap.ic_arrow_down));
                }
                else
                {
                    linearLayout.setVisibility(View.VISIBLE);
                    expandMark.setImageDrawable(getResources().getDrawable(R.mipmap.ic_arrow_up));

                    // Rows are created only on the first expansion, one per sensor entry; later
                    // toggles only show or hide the container.
                    if(linearLayout.getChildCount() == 0)
                    {
                        for(String[] str : strSensorsTemp)
                        {
                            LinearLayout tempLinearLayout = new LinearLayout(ActDeviceInfo.this);
                            linearLayout.addView(tempLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            // 第二个TextView靠右显示
                            TextView valueTextView = new TextView(ActDeviceInfo.this);
                            // The tag is added first with wrap width, then the value fills the
                            // rest of the row with end gravity, so values line up at the right
                            // edge.
                            TextView tagTextView = new TextView(ActDeviceInfo.this);

                            tempLinearLayout.addView(tagTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            tagTextView.setText(str[0]);
                            tagTextView.setTextColor(getResources().getColor(R.color.text_primary));

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tempLinearLayout.addView(valueTextView, params);
                            valueTextView.setGravity(Gravity.END);
                            valueTextView.setText(str[1]);
                            valueTextView.setTextColor(getResources().getColor(R.color.text_secondary));
                        }
                    }
                }

                // 最后再存入Setting
                Setting.getInstance().setBoolean("TempDetailExpanded", !isTemperatureDetailExpand);

            }
        });

    }

    /**
     * Marks each sensor row with a check or cross icon, then applies the saved collapsed or
     * expanded state to the feature table.
     */
    private void initOtherFeaturesVs()
    {
        View layout = findViewById(R.id.deviceOtherFeaturesLayout);

        final TableLayout tableLayout = (TableLayout)layout.findViewById(R.id.tableLayout);

        // 循环判断每一行

        for(int i = 0; i <tableLayout.getChildCount(); i++)
        {
            // Defaults to true, so a row whose id matches no case below shows the check icon.
            boolean exist = true;
            View view = tableLayout.getChildAt(i);

            switch (view.getId())
            {
                case R.id.sensorAccelerometer:
                    exist = DeviceInfoHelper.isSensorExisted(Sensor.TYPE_ACCELEROMETER);
                    break;

                case R.id.sensorGyroscope:
                    exist = DeviceInfoHelper.isSensorExisted(Sensor.TYPE_GYROSCOPE);
                    break;

                case R.id.sensorMagneticField:
                    exist = DeviceInfoHelper.isSensorExisted(Sensor.TYPE_MAGNETIC_FIELD);
                    break;

                case R.id.sensorGravity:
                    exist = DeviceInfoHelper.isSensorExisted(Sensor.TYPE_GRAVITY);
                    break;

                case R.id.sensorProximity:
                    exist = DeviceInfoHelper.isSensorExisted(Sensor.TYPE_PROXIMITY);
                    break;

                case R.id.sensorLight:
                    exist = DeviceInfoHelper.isSensorExisted(Sensor.TYPE_LIGHT);
                    break;

                case R.id.sensorPressure:
                    exist = DeviceInfoHelper.isSensorExisted(Sensor.TYPE_PRESSURE);
                    break;

                case R.id.sensorTemperature:
                    // TYPE_AMBIENT_TEMPERATURE exists from API 14; older systems fall back to
                    // TYPE_TEMPERATURE.
                    int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) ? Sensor.TYPE_AMBIENT_TEMPERATURE : Sensor.TYPE_TEMPERATURE;
                    exist = DeviceInfoHelper.isSensorExisted(type);
                    break;

                case R.id.sensorHumidity:
                    exist = DeviceInfoHelper.isSensorExisted(Sensor.TYPE_RELATIVE_HUMIDITY);
                    break;

                case R.id.sensorLinearAcceleration:
                    exist = DeviceInfoHelper.isSensorExisted(Sensor.TYPE_LINEAR_ACCELERATION);
                    break;

                case R.id.sensorRotation:
                    int rotationType;
                    // From API 19 the geomagnetic rotation vector is checked, on API 18 the game
                    // rotation vector, and below that the plain rotation vector.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    {
                        rotationType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR : Sensor.TYPE_GAME_ROTATION_VECTOR;
                    }
                    else
                    {
                        rotationType = Sensor.TYPE_ROTATION_VECTOR;
                    }

                    exist = DeviceInfoHelper.isSensorExisted(rotationType);
                    break;

                default:
                    break;
            }

            if(exist)
            {
                ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_check_white));
            }
            else
            {
                ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_close_black));
            }
        }

        // 设置初始的折叠和展开
        final ImageButton expandMark = (ImageButton)layout.findViewById(R.id.expandMark);
        // Restores the saved state; because onDestroy writes false, a newly created screen
        // normally starts collapsed.
        final boolean isExpanded = Setting.getInstance().getBoolean("OtherFeaturesExpanded", false);
        if(!isExpanded)
        {
            for(int i = 0; i < tableLayout.getChildCount(); i++)
            {
                // Hides every row from index DEFAULT_VISIBLE_OTHER_FEATURES_COUNT onward; with 2,
                // only rows 0 and 1 remain visible.
                if(i > DEFAULT_VISIBLE_OTHER_FEATURES_COUNT  - 1)
                {
                    tableLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
        else
        {
            for(int i = 0; i < tableLayout.getChildCount(); i++) {
                if (tableLayout.getChildAt(i).getVisibility() != View.VISIBLE) {
                    tableLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        }
        expandMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read on every click rather than using the captured isExpanded, which holds
                // only the initial value.
                boolean isExpanded = Setting.getInstance().getBoolean("OtherFeaturesExpanded", false);
                if(isExpanded)
                {
                    for(int i = 0; i < tableLayout.getChildCount(); i++) {
                        if (i > DEFAULT_VISIBLE_OTHER_FEATURES_COUNT  - 1)
                        {
                            tableLayout.getChildAt(i).setVisibility(View.GONE);
                        }
                    }

                    expandMark.setImageDrawable(getResources().getDrawable(R.mipmap.ic_arrow_down));
                }
                else
                {
                    for(int i = 0; i < tableLayout.getChildCount(); i++)
                    {
                        if(tableLayout.getChildAt(i).getVisibility() != View.VISIBLE)
                        {
                            tableLayout.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                    }

                    expandMark.setImageDrawable(getResources().getDrawable(R.mipmap.ic_arrow_up));
                }

                // 最后再存入Setting
                Setting.getInstance().setBoolean("OtherFeaturesExpanded", !isExpanded);

            }
        });
    }

    /**
     * Wraps the notify in a pooled Message; InternalHandler.dispatchMessage later runs it on the
     * main thread. This is the only path from the worker thread to the views.
     */
    private void sendNotify(ActCmn.Notify r)
    {
        Message msg = Message.obtain();
        msg.obj = r;
        m_h.sendMessage(msg);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_device_info);
        // Called ahead of findViews, whose feature list queries DeviceInfoHelper.isSensorExisted.
        DeviceInfoHelper.getDeviceSensors(this);

        // Only battery-changed broadcasts are delivered to the receiver registered in onResume.
        mBatteryReceiverIntentFilter = new IntentFilter();
        mBatteryReceiverIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        initCaption();
        findViews();
    }

    /**
     * Resets all three expand keys, so the next instance of the screen starts fully collapsed,
     * matching its freshly inflated layout.
     */
    @Override
    protected void onDestroy() {

        // 更新setting
        Setting.getInstance().setBoolean("CpuInfoExpanded", false);
        Setting.getInstance().setBoolean("OtherFeaturesExpanded", false);
        Setting.getInstance().setBoolean("TempDetailExpanded", false);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; the field is cleared because each resume
        // creates a new receiver.
        unregisterReceiver(mBatteryInfoReceiver);
        mBatteryInfoReceiver = null;

        // ActDeviceInfo线程退出
        if(mDUpdateThd != null)
        {
            // The interrupt wakes a sleeping worker, and the stop flag makes run return. join then
            // blocks the main thread until the worker has finished.
            mDUpdateThd.interrupt();
            mDUpdateThd.setStopCmd();
            try
            {
                mDUpdateThd.join();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            // Cleared so onResume creates a new thread; a Thread that has already run cannot be
            // started again.
            mDUpdateThd = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is created on each resume and given the main-thread handler.
        mBatteryInfoReceiver = DeviceInfoHelper.getBatterInfoReceiver(m_h, this);
        registerReceiver(mBatteryInfoReceiver, mBatteryReceiverIntentFilter);  // 注册监听，获取电池信息

        // ActDeviceInfo线程运行
        if(mDUpdateThd == null)
            mDUpdateThd = new DeviceInfoUpdateThread("ActDeviceInfo_DeviceInfoUpdateThd");
        // Always starts a newly created thread, because onPause nulls the field; calling start
        // twice on the same Thread would throw IllegalThreadStateException.
        mDUpdateThd.start();
    }


}
