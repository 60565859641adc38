/*
 * Robolectric tests of the device information page and of one icon helper. The first test seeds
 * build fields, saved hardware values, a sensor and a battery broadcast, then checks each card's
 * text, icons and expandable rows and the timed CPU refresh. The other tests cover a single
 * camera, a language with its own digits, and adaptive app icons. tearDown calls
 * PhoneHost.stopScreens after each test.
 */
package com.lorsalix.cleanmaster.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorsalix.cleanmaster.PhoneHost;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfoHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
    private ActDeviceInfo act;

    @After
    public void tearDown() throws Exception
    {
        PhoneHost.stopScreens();
    }

    /**
     * Scoping the lookup to a card lets the same child id, such as text2 or tableLayout, be read
     * from different cards.
     */
    private String text(int card, int id)
    {
        return ((TextView) act.findViewById(card).findViewById(id)).getText().toString();
    }

    /**
     * The resource id the drawable was created from, as recorded by Robolectric's shadow, so icons
     * can be compared as ids.
     */
    private int icon(View row)
    {
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void devicePageShowsCardsBatteryAndSensorsAndRefreshes() throws Exception
    {
        PhoneHost.phone();
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("A1");
        // 4 << 20 is 4194304 and is expected to show as 4.0 GB, so the stored total is in
        // kilobytes.
        Setting.getInstance().setLong("TotalRam", 4L << 20);
        Setting.getInstance().setInt("CpuCoresNum", 4);
        // Frequencies are in kHz: 300000 and 2000000 show as 300MHz-2000MHz.
        Setting.getInstance().setInt("MinCpuFreq", 300000);
        Setting.getInstance().setInt("MaxCpuFreq", 2000000);
        // A registered sensor, with the page reached without the loading screen's warm-up.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ActivityController<ActDeviceInfo> c = Robolectric.buildActivity(ActDeviceInfo.class, new Intent(app, ActDeviceInfo.class)).setup();
        act = c.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("Acme", text(R.id.deviceBaseLayout, R.id.manufacturer));
        assertEquals("A1", text(R.id.deviceBaseLayout, R.id.deviceName));
        assertEquals("4.0 GB", text(R.id.deviceBaseLayout, R.id.ram));
        assertEquals("Internal 64.0 GB", text(R.id.deviceBaseLayout, R.id.storage));
        assertEquals("470x320", text(R.id.deviceBaseLayout, R.id.resolution));
        assertEquals("3.6 in", text(R.id.deviceBaseLayout, R.id.screenSize));
        // No camera was registered, so the rear-camera line is hidden.
        assertEquals(View.GONE, act.findViewById(R.id.rearCamera).getVisibility());
        assertEquals("Used 44.0 GB / Total 64.0 GB", text(R.id.deviceSdcardLayout, R.id.text2));
        assertEquals("4", text(R.id.deviceCpuLayout, R.id.coresNum));
        assertEquals("300MHz-2000MHz", text(R.id.deviceCpuLayout, R.id.clockRange));
        assertEquals("42°C", text(R.id.cpuTempWidget, R.id.progressPrimaryTxt));

        // Temperature comes in tenths of a degree and voltage in millivolts, so 305 reads as 30°C
        // and 4213 as 4.2V; level 57 of scale 100 gives 57%.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 4213)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Runs the broadcast receiver on the main looper before the battery card is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("570mAh/57%", text(R.id.deviceBatteryLayout, R.id.currentCapacity));
        assertEquals("4.2V", text(R.id.deviceBatteryLayout, R.id.voltage));
        assertEquals("Good Charging USB Li-ion", text(R.id.deviceBatteryLayout, R.id.healthStatus) + " " + text(R.id.deviceBatteryLayout, R.id.batteryStatus)
                + " " + text(R.id.deviceBatteryLayout, R.id.chargingStatus) + " " + text(R.id.deviceBatteryLayout, R.id.technology));
        assertEquals("30°C", text(R.id.batteryTempWidget, R.id.progressPrimaryTxt));

        TableLayout sensors = act.findViewById(R.id.deviceOtherFeaturesLayout).findViewById(R.id.tableLayout);
        // Only the gyroscope was added, so the accelerometer shows the cross icon and the
        // gyroscope shows the check.
        assertEquals(R.mipmap.ic_close_black, icon(sensors.findViewById(R.id.sensorAccelerometer)));
        assertEquals(R.mipmap.ic_check_white, icon(sensors.findViewById(R.id.sensorGyroscope)));
        View pressure = sensors.findViewById(R.id.sensorPressure);
        // Rows such as pressure stay hidden until the card's expand mark is clicked.
        assertEquals(View.GONE, pressure.getVisibility());
        act.findViewById(R.id.deviceOtherFeaturesLayout).findViewById(R.id.expandMark).performClick();
        assertEquals(View.VISIBLE, pressure.getVisibility());

        // Per-core rows come after lastVisibleItem; the refresh rewrites them every 2 s.
        TableLayout cpu = act.findViewById(R.id.deviceCpuLayout).findViewById(R.id.tableLayout);
        View expand = act.findViewById(R.id.deviceCpuLayout).findViewById(R.id.expandMark);
        // Index of the first per-core row.
        int first = cpu.indexOfChild(act.findViewById(R.id.lastVisibleItem)) + 1;
        expand.performClick();
        // One row per core from the saved CpuCoresNum of 4, numbered CPU0 to CPU3.
        assertEquals(first + 4, cpu.getChildCount());
        TextView core3 = cpu.getChildAt(first + 3).findViewById(R.id.text1);
        assertEquals("CPU3", core3.getText().toString());
        // Blanking the label and waiting for it to come back proves that the timed refresh
        // rewrites it.
        core3.setText("");
        assertTrue(PhoneHost.waitFor(() -> core3.getText().toString().equals("CPU3"), 3000));

        // After pause and resume the rows are still expanded, so the first click collapses them
        // and the second reopens the same four without adding more.
        c.pause().resume();
        expand.performClick();
        assertEquals(View.GONE, cpu.getChildAt(first).getVisibility());
        expand.performClick();
        assertEquals(first + 4, cpu.getChildCount());
        assertEquals(View.VISIBLE, cpu.getChildAt(first).getVisibility());
        c.pause().stop().destroy();
        // Read with a default of true, so false shows that destroy wrote the saved state.
        assertFalse(Setting.getInstance().getBoolean("CpuInfoExpanded", true));
    }

    @Test
    public void oneCameraIsShownAsRearAndNoFront() throws Exception
    {
        PhoneHost.phone();
        // One default CameraInfo at id 0; its facing field defaults to CAMERA_FACING_BACK.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        act = Robolectric.buildActivity(ActDeviceInfo.class).setup().get();
        // Its largest picture size (800x600) in mega pixels.
        assertEquals("Rear : 0.5 MP", text(R.id.deviceBaseLayout, R.id.rearCamera));
        assertEquals(View.VISIBLE, act.findViewById(R.id.rearCamera).getVisibility());
        // With no front camera, the front line shows the no-permission string.
        assertEquals(act.getString(R.string.device_no_permission), text(R.id.deviceBaseLayout, R.id.frontCamera));
    }

    /** A phone whose language writes its own digits: the page opens, its sizes in plain digits. */
    @Test
    @Config(qualifiers = "fa")
    public void devicePageOpensInALanguageWithItsOwnDigits() throws Exception
    {
        PhoneHost.phone();
        act = Robolectric.buildActivity(ActDeviceInfo.class).setup().get();
        // The size must start with Latin 3.6, not with the locale's own numerals or decimal sign.
        assertTrue(text(R.id.deviceBaseLayout, R.id.screenSize).startsWith("3.6"));
    }

    @Test
    public void adaptiveAppIconComesBackAsABitmap()
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.notes";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // installPackage registers the package so the helper's icon lookup finds it.
        shadowOf(app.getPackageManager()).installPackage(pi);
        ShapeDrawable fg = new ShapeDrawable();
        fg.setIntrinsicWidth(108);
        fg.setIntrinsicHeight(108);
        // The foreground layer is 108 px square, the full size of an adaptive icon layer.
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(pi.packageName, new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), fg));
        Bitmap icon = DeviceInfoHelper.getApplicationBitmapIcon(app, pi.packageName);
        // The bitmap is expected to be 72 px wide, two thirds of the 108 px layer.
        assertEquals(72, icon.getWidth());
    }
}
