package com.lorsalix.cleanmaster.UIPresent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.ActDeviceInfo;
import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICircleProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class provides some helping functions for obtaining device information.
 */
public class DeviceInfoHelper{

	//
	// 标准API下可以查询的信息
	//

	/**
	 * Get the current Android API Level
	 */
	public static int getAndroidVersionCode(){
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Get the current Android version
	 */
	public static String getAndroidVersion(){
		return Build.VERSION.RELEASE;
	}
	/**
	 * The equipment production manufactor
	 */
	public static String getManufactor(){
		return Build.MANUFACTURER;
	}
	/**
	 * Get the current Device Name
	 */
	public static String getDeviceName(){
		return  Build.MODEL;
	}

	/**
	 * Check if the specified file exists
	 * @param filePath
	 * */
	public static boolean isFileExisted(String filePath){
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Check whether the specified sensor exists
	 *
	 * @param sensorType
	 */
	public static boolean isSensorExisted(int sensorType){
		return Setting.getInstance().getBoolean("DeviceSensorType"+sensorType,false);

	}

	@SuppressLint("Wakelock")
	public static void getDeviceSensors(Context context){
		SensorManager mgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> listSensors = mgr.getSensorList(Sensor.TYPE_ALL);
		PowerManager pManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the sensor flags are written.
		PowerManager.WakeLock mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getClass().getName());
		mWakeLock.acquire();
		for(Sensor sensor:listSensors) {
			String key = "DeviceSensorType"+sensor.getType();
			// Only true flags are written and none are cleared. isSensorExisted therefore returns
			// false for every type until this has run.
			Setting.getInstance().setBoolean(key, true);
		}
		mWakeLock.release();
	}
	/**
	 * Check whether the specified APK has been installed
	 *
	 * @param context
	 */
	public static boolean isApkInstalled(Context context, String packageName){
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);
		for(int i=0; i<pinfo.size(); i++){
			PackageInfo info = pinfo.get(i);
			// The match ignores case, whereas the icon lookups below compare package names
			// exactly.
			if(info.packageName.equalsIgnoreCase(packageName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Return APK package name, return null if error occurs
	 *
	 * @param archiveFilePath
	 * @param context
	 */
	public static String getApkPackageName(Context context, String archiveFilePath){
		final PackageManager pm = context.getPackageManager();
		// Returns null when the archive cannot be parsed.
		PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
		if(info != null){
			return info.applicationInfo.packageName;
		}
		return null;
	}

	/**
	 * The two icon methods are synchronized on the class, so their lookups never run at the same
	 * time.
	 */
	public static synchronized Bitmap getApplicationBitmapIcon(Context context, String packageName){
		Bitmap bitmap = null ;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);

		for(int i=0; i<pinfo.size(); i++){
			PackageInfo info = pinfo.get(i);
			if(info.packageName.equals(packageName)){
				Drawable dra = info.applicationInfo.loadIcon(pm);
				// An adaptive or vector icon is drawn into a bitmap of its own size.
				if(dra instanceof BitmapDrawable){
					bitmap = ((BitmapDrawable)dra).getBitmap();
				}
				else{
					bitmap = Bitmap.createBitmap(dra.getIntrinsicWidth(), dra.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					dra.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					dra.draw(canvas);
				}
			}
		}

		return bitmap;

	}

	/**
	 * Get the application icon corresponding to the specified package name
	 *
	 * @param packageName
	 * @param context
	 */
	public static synchronized Drawable getApplicationDrawableIcon(Context context, String packageName){
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);

		for(int i=0; i<pinfo.size(); i++){
			PackageInfo info = pinfo.get(i);
			if(info.packageName.equals(packageName)){
				return info.applicationInfo.loadIcon(pm);
			}
		}

		return null;
	}

	/**
	 * Get the available ram of device
	 *
	 * @param withUnit indicate whether the return value contains unit, if present, such as "2.0M"
	 * @param fullUnit indicate whether the unit used in the return value is the standard illustrating words, such as "GB"; or the unit just a simple, like "M".
	 */
	public static String getAvailableRam(boolean withUnit, boolean fullUnit){
		ActivityManager manager = (ActivityManager)AppMain.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(memoryInfo);
		if(withUnit){
			return Cmn.getStorageSize(memoryInfo.availMem, fullUnit);
		}
		else{
			return String.valueOf(memoryInfo.availMem);
		}
	}

	/**
	 * Get the available external storage of device
	 *
	 * @param withUnit indicate whether the return value contains unit, if present, such as "2.0M"
	 * @param fullUnit indicate whether the unit used in the return value is the standard illustrating words, such as "GB"; or the unit just a simple, like "M".
	 */
	public static String getAvailableStorage(boolean withUnit, boolean fullUnit){
		if(withUnit){
			return Cmn.getStorageSize(getSDCardStorage()[1], fullUnit);
		}
		else{
			return String.valueOf(getSDCardStorage()[1]);
		}
	}

	/**
	 * Get the battery receiver
	 */
	public static BatteryInfoReceiver getBatterInfoReceiver(Handler handler,Context context){
		BatteryInfoReceiver mBatteryInfoReceiver = new BatteryInfoReceiver(handler,context);
		return mBatteryInfoReceiver;
	}

	/**
	 * Obtain battery capacity, in mAh
	 *
	 * @param withUnit indicate whether the return value contains the mAh unit
	 */
	public static String getBatteryFullCapacity(boolean withUnit){//单位mAH
		int batteryFullCapacity = Setting.getInstance().getInt("BatteryFullCapacityMAh", 0);
		if(batteryFullCapacity != 0){
			if(withUnit){
				return String.valueOf(batteryFullCapacity) + AppMain.getInstance().getResources().getString(R.string.unit_mAh);
			}
			else{
				return String.valueOf(batteryFullCapacity);
			}
		}

		String strBatteryCapacity = "2300";

		Object mPowerProfile_ = null;
		try{
			// PowerProfile is a hidden platform class reached by reflection. If it cannot be
			// built, mPowerProfile_ stays null, the invoke below throws, and the method falls
			// through to the 2300 default.
			Class<?> mPowerProfile = Class.forName("com.android.internal.os.PowerProfile");
			mPowerProfile_ = mPowerProfile.getConstructor(Context.class).newInstance(AppMain.getInstance());
		}
		catch (Exception e){
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}
		try{
			Method getAveragePower = Class.forName("com.android.internal.os.PowerProfile").
					getMethod("getAveragePower",new Class[]{java.lang.String.class});
			// "battery.capacity" is read as a double in mAh.
			double batteryCapacity = (Double)getAveragePower.invoke(mPowerProfile_,"battery.capacity");

			DecimalFormat df = ActCmn.getProtectedDecimalFormat(0);

			if(withUnit){
				strBatteryCapacity =
						df.format(batteryCapacity).replace(".", "")
								+ AppMain.getInstance().getResources().getString(R.string.unit_mAh);
			}
			else{
				strBatteryCapacity = df.format(batteryCapacity).replace(".", "");
			}
			// Only a successful read is cached. The 2300 default is returned uncached, so the
			// probe is repeated.
			Setting.getInstance().setInt("BatteryFullCapacityMAh", Integer.parseInt(df.format(batteryCapacity)));
		}
		catch (Exception e){
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}

		return strBatteryCapacity;
	}

	/**
	 * Get the available ram percentage of device
	 */
	public static String getRamPercentage(boolean isUsed, int numOfDigits, boolean withPercent){
		float percentage;
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(numOfDigits); //保留的数字
		if(isUsed)
		{
			// Both operands are byte strings. For example, 1 GiB available of 4 GiB total gives 25
			// when isUsed is false and 75 when it is true.
			percentage = 100-(100* Float.parseFloat(getAvailableRam(false, false)) / Float.parseFloat(getTotalRam(false,false)));
		}
		else 	//余量占比
		{
			percentage = 100* Float.parseFloat(getAvailableRam(false, false)) / Float.parseFloat(getTotalRam(false,false));
		}
		if(withPercent){//是否显示百分号
			return nf.format(percentage) + "%";
		}
		return nf.format(percentage);
	}



	/**
	 * Get the used or available external storage percentage of device
	 *
	 */
	public static String getStoragePercentage(boolean isUsed, int numOfDigits, boolean withPercent){
		float percentage;
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(numOfDigits); //保留的数字
		if(isUsed)
		{
			percentage = 100 - (100* Float.parseFloat(getAvailableStorage(false, false)) / Float.parseFloat(getTotalStorage(false,false)));
		}
		else
		{
			percentage = 100* Float.parseFloat(getAvailableStorage(false, false)) / Float.parseFloat(getTotalStorage(false,false));
		}
		if(withPercent){
			return nf.format(percentage) + "%";
		}
		return nf.format(percentage );
	}


	/**
	 * Get the focal camera of pixels
	 *
	 * @param cameraID Front camera input 1, the rear camera incoming 0
	 */

	public static float getCameraMegaPixels(int cameraID){
		int maxNum = 0;
		float megaPixels = -1;
		float maxMegaPixels = -1;
		long px = -1;
		long currentPx = -1;

		/* Pass the value back directly after reading from the cache */
		if(cameraID == 0 && Setting.getInstance().getFloat("RearMegaPixels",-1) > 0){
			return Setting.getInstance().getFloat("RearMegaPixels",-1);
		}

		if(cameraID == 1 && Setting.getInstance().getFloat("FrontMegaPixels",-1) > 0){
			return Setting.getInstance().getFloat("FrontMegaPixels",-1);
		}

		try{
			maxNum = Camera.getNumberOfCameras();

			// These early returns of 0 skip the cache write-back below.
			if(maxNum <= 0){
				return 0;
			}
			else if(maxNum == 1 && cameraID == 1){
				return 0;
			}
			else if(cameraID > maxNum){
				return 0;
			}
			Camera mCamera = Camera.open(cameraID);
			if(mCamera == null)
			{
				return 0;
			}
			Camera.Parameters p1 = mCamera.getParameters();
			for(int i=0;i<p1.getSupportedPictureSizes().size();i++)
			{
				currentPx = p1.getSupportedPictureSizes().get(i).width*
						p1.getSupportedPictureSizes().get(i).height;
				if(px<currentPx)
				{
					px = currentPx;
					// Divides by 1024*1000 = 1024000, e.g. 4160x3120 = 12979200 px gives about
					// 12.67, then formatted to one decimal.
					maxMegaPixels = (float)px/(1024*1000); //Million
				}
			}
			mCamera.release();
			megaPixels = Float.parseFloat(ActCmn.getProtectedDecimalFormat(1).format(maxMegaPixels));
		}
		catch (Exception e){
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}

		/* Write back cache */
		if(cameraID == 0){
			Setting.getInstance().setFloat("RearMegaPixels",megaPixels);
		}
		else if(cameraID == 1){
			Setting.getInstance().setFloat("FrontMegaPixels",megaPixels);
		}

		return megaPixels;
	}

	/**
	 * Get CPU manufacturer information
	 *
	 * cpu_manufacturer[0] = model;
	 * cpu_manufacturer[1] = package;
	 */
	public static String[] getCpuManufacturer(){
		String[] cpu_manufacturer = new String[2];
		String cpu_manufacturer_name = Setting.getInstance().getString("CpuManufacturerName", "");
		String cpu_manufacturer_version = Setting.getInstance().getString("CpuManufacturerVersion", "");
		// Only a non-empty model name counts as cached, so an empty parse result makes every call
		// read /proc/cpuinfo again. If no "Hardware" line exists, both entries stay null.
		if(!TextUtils.isEmpty(cpu_manufacturer_name)){
			cpu_manufacturer[0]=cpu_manufacturer_name;
			cpu_manufacturer[1]=cpu_manufacturer_version;
			return cpu_manufacturer;
		}
		try{
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr);

			for(String text = br.readLine(); text!=null; text=br.readLine()){
				if(text.startsWith("Hardware")){
					int start = text.indexOf(":");
					int endMSM = text.indexOf("MSM");
					int endAndroid = text.indexOf("(");
					if(endMSM<0){
						if(endAndroid>0){
							cpu_manufacturer[0] = text.substring(start+1, endAndroid);
							cpu_manufacturer[1] = text.substring(endAndroid);
						}
						else{
							cpu_manufacturer[0] = text.substring(start+1);
							cpu_manufacturer[1] = "";
						}
					}
					else{
						// For a line like "Hardware\t: Qualcomm MSM8974PRO-AC", [0] runs from
						// after ':' through "MSM" (" Qualcomm MSM", leading blank kept) and [1] is
						// "8974PRO-AC". Without "MSM", the split is at '(' if one follows the
						// first character.
						cpu_manufacturer[0] = text.substring(start+1, endMSM+3);
						if(endMSM<endAndroid){
							cpu_manufacturer[1] = text.substring(endMSM+3, endAndroid);
						}
						else{
							cpu_manufacturer[1] = text.substring(endMSM+3);
						}
					}
					Setting.getInstance().setString("CpuManufacturerName", cpu_manufacturer[0]);
					Setting.getInstance().setString("CpuManufacturerVersion", cpu_manufacturer[1]);
					break;
				}
			}
		}
		catch (IOException e){
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}
		return cpu_manufacturer;
	}

	/**
	 * Get the number of CPU cores
	 *
	 */
	public static int getCpuCoresNum(){
		//根据cpu设备文件计数获取核心数
		int core_num = Setting.getInstance().getInt("CpuCoresNum", 0);
		if(core_num != 0){
			return core_num;
		}
		try{
			File dir = new File("/sys/devices/system/cpu/");
			if(dir.exists()){
				if(dir.isDirectory()){
					class CpuFilter implements FileFilter{//内部类
						@Override
						public boolean accept(File pathname) {
							// Only single-digit names cpu0..cpu9 match, so siblings such as
							// "cpufreq" and "cpuidle" are excluded and at most 10 cores are
							// counted.
							if(Pattern.matches("cpu[0-9]", pathname.getName())){
								return true;
							}else{
								return false;
							}
						}
					}
					// If listFiles returns null, the length access throws, the exception is
					// caught, and the method reports 1 core. A count of 0 is stored but, being 0,
					// is not treated as cached.
					File[] children = dir.listFiles(new CpuFilter());
					Setting.getInstance().setInt("CpuCoresNum", children.length);
					return children.length;
				}
				return 1;
			}
		}
		catch (Exception e) {
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}
		return 1;
	}

	/**
	 * Get the current CPU frequency
	 */
	public static int[] getCurCpuFreq(){
		int mCpuFreqs[] = new int[DeviceInfoHelper.getCpuCoresNum()];
		for(int i=0;i<mCpuFreqs.length;i++){
			try{
				File file = new File("/sys/devices/system/cpu/cpu" + String.valueOf(i) +
						"/cpufreq/scaling_cur_freq");
				if(file.exists()){
					FileReader fr = new FileReader(file);
					BufferedReader br = new BufferedReader(fr);
					// scaling_cur_freq is in kHz, so dividing by 1000 gives MHz, e.g. 1497600
					// becomes 1497. Cores whose file is absent keep 0.
					mCpuFreqs[i] = Integer.parseInt(br.readLine().trim())/1000;
				}
			}
			catch (IOException e){
				Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
			}

		}
		return mCpuFreqs;
	}

	/**
	 * Get CPU average temperature
	 *
	 * @param withUnit indicate whether the return value contains unit, if present, such as "50°C"
	 * @param fullUnit indicate whether the full or the short temperature unit is used in the return value
	 */
	public static String getCpuAveTemp(boolean withUnit, boolean fullUnit){
		int sumTemperature=0;
		int coreNum = 0;
		try{

			File dir = new File("/sys/devices/virtual/thermal");

			if(dir.exists() && dir.isDirectory()){
				File[] children = dir.listFiles();
				if(children != null && children.length != 0){
					// Zones are probed by index thermal_zone0, 1, ..., up to the number of
					// directory entries, stopping once 3 readings have been accepted.
					for(int i = 0; i < children.length && coreNum < 3; i++){
						String fileName = new String("/sys/devices/virtual/thermal/thermal_zone"+String.valueOf(i)+"/temp");
						File file = new File(fileName);
						if(!file.exists()){
							continue;
						}
						boolean find = false;
						FileReader fr = new FileReader(file);
						BufferedReader br = new BufferedReader(fr);
						for(String text = br.readLine(); text!=null; text=br.readLine()){
							try {
								int temper = Integer.parseInt(text);
								find = true;
								// Only values from 1 to 99 are taken as degrees. Zones reporting
								// in thousandths (e.g. 45000) are skipped.
								if(temper>0 && temper<100){
									sumTemperature+=temper;
									coreNum++;
								}
							}
							catch (NumberFormatException e) {
								Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
							}
						}
						// A zone whose file has no numeric line replaces everything gathered so
						// far with a single 42.
						if (!find) {	//如果获取不到CPU温度,默认给一个42度
							sumTemperature = 42;
							coreNum = 1;
						}

					}
				}
			}
		}
		catch (IOException e){
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
			if(!withUnit){
				return String.valueOf(42);
			}
			else{
				if(fullUnit){
					return (42) + AppMain.getInstance().getResources().getString(R.string.unit_temperature_full);
				}
				return (42) + AppMain.getInstance().getResources().getString(R.string.unit_temperature_short);
			}
		}
		//如果没有任何的温度传出，全部给42
		if (coreNum == 0) {
			sumTemperature = 42;
			coreNum = 1;
		}
		if(!withUnit){
			// Integer division truncates, e.g. readings 41 + 44 + 45 = 130 over 3 zones gives 43.
			return String.valueOf(sumTemperature/coreNum);
		}
		else{
			if(fullUnit)
			{
				return sumTemperature/coreNum + AppMain.getInstance().getResources().getString(R.string.unit_temperature_full);
			}
			return sumTemperature/coreNum  + AppMain.getInstance().getResources().getString(R.string.unit_temperature_short);
		}
	}

	/**
	 * Returns an array [x][2] of the device's temperature sensors:
	 * [i][0] is the name of the sensor, [i][1] is its temperature.
	 *
	 * @param withUnit indicate whether the return value contains unit, if present, such as "50°C"
	 * @param fullUnit indicate whether the full or the short temperature unit is used in the return value
	 */
	public static String[][] getDevicesAvailableTemps(boolean withUnit, boolean fullUnit){
		int temperature=0;
		String[][] sensors;
		int[] size={0, 0};
		try {
			File dir = new File("/sys/devices/virtual/thermal");
			if(dir.exists() && dir.isDirectory()){
				File[] children = dir.listFiles();
				if(children == null || children.length == 0){
					// Returns an array of zero rows when there are no zones or on read failure.
					// Otherwise each row is {zone directory name, temperature}.
					sensors = (String[][]) Array.newInstance(String.class, size);
					return sensors;
				}
				List<String[]> list = new ArrayList<String[]>();
				for(int i = 0; i < children.length; i++){
					File l = children[i];
					File m = new File(l.getAbsolutePath() + "/temp");
					if(!m.exists()){
						continue;
					}

					FileReader fr = new FileReader(m);
					BufferedReader br = new BufferedReader(fr);
					for(String text = br.readLine(); text!=null; text=br.readLine()){
						// Each numeric line in 1..99 adds its own row, so a zone with several such
						// lines appears several times. Other lines are skipped.
						try {
							temperature = Integer.parseInt(text);
						}
						catch (NumberFormatException e) {
							Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
							continue;
						}
						if(temperature>0 && temperature<100){
							String sensorType = l.getName();
							String temper;
							if(!withUnit)
							{
								temper = String.valueOf(temperature);
							}
							else
							{
								if(fullUnit)
								{
									temper = String.valueOf(temperature) + AppMain.getInstance().getResources().getString(R.string.unit_temperature_full);
								}
								else {
									temper = String.valueOf(temperature) + AppMain.getInstance().getResources().getString(R.string.unit_temperature_short);
								}
							}
							String[] tempInfo ={sensorType,temper};
							list.add(tempInfo);
							continue;
						}
					}
				}
				size[0] = list.size();
				size[1] = 2;
				sensors = (String[][]) Array.newInstance(String.class, size);
				for(int i = 0; i < list.size(); i++)
					sensors[i] = list.get(i);
				return sensors;
			}
		}
		catch (IOException e){
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}
		sensors = (String[][]) Array.newInstance(String.class, size);
		return sensors;
	}



	/**
	 * Get the current gpu frequency
	 */
	public static String getGpuCurClockSpeed(){
		//若能在文件中读取出来则返回数值,否则NA
		try{
			String filePath = "/sys/class/kgsl/kgsl-3d0/gpuclk";
			File file = new File(filePath);
			if(!file.exists()){
				return "N/A";
			}
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			// gpuclk is in Hz, so two divisions by 1000 give MHz, e.g. 450000000 becomes 450.
			int retnumMhz = Integer.parseInt(br.readLine().trim())/1000/1000;
			return retnumMhz+AppMain.getInstance().getResources().getString(R.string.unit_freq);
		}
		catch (IOException e) {
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}
		return "N/A";
	}

	/**
	 * Get the maximum frequency of the GPU
	 *
	 * Add the "MHz" Unit (***MHz)
	 */
	public static String getGpuMaxClockSpeed(){
		// Return the cached value if present
		int retNumMhz = Setting.getInstance().getInt("GpuMaxClockSpeedMHZ", 0);
		if(retNumMhz != 0){

			return retNumMhz+AppMain.getInstance().getResources().getString(R.string.unit_freq);
		}

		try{
			String filePath = "/sys/class/kgsl/kgsl-3d0/max_gpuclk";
			File file = new File(filePath);
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			retNumMhz = Integer.parseInt(br.readLine().trim())/1000/1000;
			Setting.getInstance().setInt("GpuMaxClockSpeedMHZ",retNumMhz);
		}
		catch (IOException e) {
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}
		// The 120 fallback is returned but not cached, so the file is retried on the next call.
		if(retNumMhz==0){
			retNumMhz = 120;
		}

		return retNumMhz+AppMain.getInstance().getResources().getString(R.string.unit_freq);
	}

	/**
	 * To determine the presence of the Gpu information file
	 *
	 *
	 * Directory "/sys/class/kgsl/kgsl-3d0/" with determine whether to support Qualcomm Adreno system
	 */
	public static boolean isGpuInfoAvailable(){
		File file = new File("/sys/class/kgsl/kgsl-3d0");
		return file.exists() && file.isDirectory();
	}

	/**
	 * Calculating the storage capacity can be automatically transforming unit
	 *
	 * Note: the value is rounded up to an integer
	 *
	 * @param size The size in bytes
	 */
	public static String getIntegralTransformedStorageSize(long size){
		long ret_size=0;
		String storage = Cmn.getStorageSize(size, false);
		String unit = Cmn.getStorageUnit(size);
		// Float.parseFloat needs the text from getStorageSize(size, false) to be a plain number.
		// The value is then rounded up, e.g. 2.3 becomes 3.
		ret_size=(int) Math.ceil(Float.parseFloat(storage));
		return String.format("%1$d%2$s", ret_size, unit);
	}

	/**
	 * Get the current maximum CPU frequency
	 *
	 * unit:kHz
	 */
	public static int getMaxCpuFreq(){

		int maxFreq = Setting.getInstance().getInt("MaxCpuFreq", 0);
		if(maxFreq != 0){
			return maxFreq;
		}
		String result = "";
		InputStream input = null;
		try{
			String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
			ProcessBuilder cmdBuilder = new ProcessBuilder(args);
			Process process = cmdBuilder.start();
			input = process.getInputStream();
			byte[] re = new byte[24];
			while(input.read(re) != -1){
				// trim() below also strips the zero bytes left in the unused tail of the 24-byte
				// buffer, because they are below U+0020.
				result = result + new String(re);
			}
			input.close();
			maxFreq = Integer.parseInt(result.trim());
			Setting.getInstance().setInt("MaxCpuFreq",maxFreq);
		}
		catch (IOException | NumberFormatException e) {
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}
		// cpuinfo_max_freq is in kHz. The fallback of 2048000 is returned but not cached.
		if(maxFreq == 0){
			maxFreq = 2048000;
		}
		return maxFreq;
	}

	/**
	 * To get the lowest CPU frequency
	 *
	 * Unit:kHz
	 */
	public static int getMinCpuFreq(){
		int minFreq = Setting.getInstance().getInt("MinCpuFreq", 0);
		if(minFreq != 0){
			return minFreq;
		}
		String result = "";
		InputStream input = null;
		try{
			String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"};
			ProcessBuilder cmdBuilder = new ProcessBuilder(args);
			Process process = cmdBuilder.start();
			input = process.getInputStream();
			byte[] re = new byte[24];
			while(input.read(re) != -1){
				result = result + new String(re);
			}
			input.close();
			// Empty output becomes "0", which leads to the 300000 kHz fallback below. The fallback
			// is not cached.
			if(result.equals("")){
				result = "0";
			}
			minFreq = Integer.valueOf(result.trim());
			Setting.getInstance().setInt("MinCpuFreq",minFreq);
		}
		catch (IOException e){
			Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
		}
		if(minFreq == 0){
			minFreq = 300000;
		}
		return minFreq;
	}

	/**
	 * Get total ram of device
	 *
	 * @param withUnit indicate whether the return value contains unit, if present, such as "2.0M"
	 * @param fullUnit indicate whether the unit used in the return value is the standard illustrating words, such as "GB"; or the unit just a simple, like "M".
	 */
	public static String getTotalRam(boolean withUnit, boolean fullUnit){
		long totalMemory = Setting.getInstance().getLong("TotalRam", 0L);
		if(totalMemory == 0L){
			BufferedReader br = null;
			String tmp = null;
			try{
				br = new BufferedReader(new FileReader("/proc/meminfo"), 8);
				tmp = br.readLine();
				if(tmp == null){
					tmp = null;
				}
			}
			catch (IOException e){
				Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
				tmp = null;
			}
			finally{
				if(br != null){
					try{
						br.close();
					}
					catch (IOException e){
						Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
					}
				}
			}
			int start = tmp != null ? tmp.indexOf(':') : 0;
			int end = tmp != null ? tmp.indexOf('k') : 0;
			// The first line of /proc/meminfo looks like "MemTotal:  2048000 kB". The text between
			// ':' and the first 'k' is the size in kB. If the read failed, mem is null and
			// Integer.parseInt throws NumberFormatException, so the total stays 0 and is not
			// cached.
			String mem = tmp != null ? tmp.substring(start + 1, end).trim() : null;

			try{
				totalMemory = Integer.parseInt(mem);
				Setting.getInstance().setLong("TotalRam",totalMemory);
			}
			catch (NumberFormatException e){
				Log.e("CleanMaster.Exception",Cmn.getStackTrace(e));
			}
		}

		// Converts kB to bytes, e.g. 2048000 kB * 1024 = 2097152000 bytes. This matches the byte
		// values ActivityManager reports for available RAM.
		if(withUnit){
			return Cmn.getStorageSize(totalMemory*1024, fullUnit);
		}else{
			return String.valueOf(totalMemory*1024);
		}
	}

	/**
	 * Get the total external storage of device
	 *
	 * @param withUnit indicate whether the return value contains unit, if present, such as "2.0M"
	 * @param fullUnit indicate whether the unit used in the return value is the standard illustrating words, such as "GB"; or the unit just a simple, like "M".
	 */
	public static String getTotalStorage(boolean withUnit, boolean fullUnit){
		if(withUnit){
			return Cmn.getStorageSize(getSDCardStorage()[0], fullUnit);
		}
		else{
			return String.valueOf(getSDCardStorage()[0]);
		}
	}

	/**
	 * Get the used ram of device
	 *
	 *
	 * @param withUnit indicate whether the return value contains unit, if present, such as "2.0M"
	 * @param fullUnit indicate whether the unit used in the return value is the standard illustrating words, such as "GB"; or the unit just a simple, like "M".
	 */
	public static String getUsedRam(boolean withUnit, boolean fullUnit){
		// Subtracts two byte counts from different sources: the total from /proc/meminfo (cached)
		// and the available amount from ActivityManager (live).
		long usedStorage = Long.parseLong(getTotalRam(false,false))-
				Long.parseLong(getAvailableRam(false,false));
		if(withUnit){
			return Cmn.getStorageSize(usedStorage, fullUnit);
		}
		else{
			return String.valueOf(usedStorage);
		}
	}


	/**
	 * Get the used external storage of device
	 *
	 * @param withUnit indicate whether the return value contains unit, if present, such as "2.0M"
	 * @param fullUnit indicate whether the unit used in the return value is the standard illustrating words, such as "GB"; or the unit just a simple, like "M".
	 */
	public static String getUsedStorage(boolean withUnit, boolean fullUnit){
		long usedstorage = getSDCardStorage()[0]-getSDCardStorage()[1];
		if(withUnit){
			return Cmn.getStorageSize(usedstorage, fullUnit);
		}
		else{
			return String.valueOf(usedstorage);
		}
	}


	/**
	 * Get the external storage information
	 *
	 * @return long[0] = totalStorage, long[1] = availableStorage
	 */
	public static long[] getSDCardStorage(){
		long[] sdcardInfo = new long[2];
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long bSize = 0;
			long bCount = 0;
			long availBlocks = 0;

			// The long getters exist from API 18. The older int getters are widened into long
			// locals, so the products are computed in 64 bits.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				bSize = sf.getBlockSizeLong();
				bCount = sf.getBlockCountLong();
				availBlocks = sf.getAvailableBlocksLong();
			}else{
				bSize = sf.getBlockSize();
				bCount = sf.getBlockCount();
				availBlocks = sf.getAvailableBlocks();
			}
			sdcardInfo[0] = bCount * bSize;//总大小
			sdcardInfo[1] = bSize * availBlocks;//可用大小
		}
		// Both entries stay 0 when external storage is not mounted.
		return sdcardInfo;
	}

	/**
	 * Get the resolution of device screen
	 *
	 * return int[0] = screenWidth, int[1] = screenHeight
	 */
	public static int[] getScreenResolution(Activity activity){
		int[] resolutions = new int[2];
		int screenWidth = Setting.getInstance().getInt("ScreenWidth", 0);
		int screenHeight = Setting.getInstance().getInt("ScreenHeight", 0);
		// Both dimensions must be non-zero before the cached pair is used.
		if(screenWidth != 0 && screenHeight != 0){
			resolutions[0] = screenWidth;
			resolutions[1] = screenHeight;
			return resolutions;
		}
		Display display = activity.getWindowManager().getDefaultDisplay();
		int screenWidth_ = 0;
		int screenHeight_ = 0;
		// getRealMetrics (API 17+) includes system decorations. API 14-16 reaches the raw size
		// through reflection. Older versions add the status and navigation bar heights to the
		// usable height.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			DisplayMetrics realDisplayMetrics = new DisplayMetrics();
			display.getRealMetrics(realDisplayMetrics);
			screenWidth_ = realDisplayMetrics.widthPixels;
			screenHeight_ = realDisplayMetrics.heightPixels;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				screenWidth_ = (Integer) mGetRawW.invoke(display);
				screenHeight_ = (Integer) mGetRawH.invoke(display);
			} catch (Exception e) {
				screenWidth_ = display.getWidth();
				screenHeight_ = display.getHeight();
				Log.e("CleanMaster.Workflow", "Couldn't use reflection to get the real display metrics.");
			}
		}
		else{
			screenWidth_ = display.getWidth();
			screenHeight_ =  display.getHeight()+getStatusBarHeight(activity)+getNavigationBarHeight(activity);
		}
		resolutions[0] = screenWidth_;
		resolutions[1] = screenHeight_;

		Setting.getInstance().setInt("ScreenWidth", screenWidth_);
		Setting.getInstance().setInt("ScreenHeight", screenHeight_);

		return resolutions;
	}


	/**
	 * Get the screen size of device, the unit is "inch". eg, phone in 4.0
	 */
	public static float getScreenSize(Activity activity){
		float screenSize_ = Setting.getInstance().getFloat("ScreenSize", 0);
		if(screenSize_ != 0){
			return screenSize_;
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		float mScreenWidth = getScreenResolution(activity)[0];
		float mScreenHeight = getScreenResolution(activity)[1];
		double x = Math.pow(mScreenWidth/dm.xdpi , 2);
		double y = Math.pow(mScreenHeight/dm.ydpi ,2);
		// The diagonal in inches is sqrt((w/xdpi)^2 + (h/ydpi)^2). For example, 1080x1920 at 441
		// dpi gives sqrt(6.00 + 18.95), about 4.99, shown as 5.0.
		float screenSize = (float)Math.sqrt(x + y);
		screenSize_ = Float.parseFloat(ActCmn.
				getProtectedDecimalFormat(1).format(screenSize));

		Setting.getInstance().setFloat("ScreenSize", screenSize_);

		return screenSize_;
	}


	/**
	 * Get the status bar height
	 */
	public static int getStatusBarHeight(Context context){
		int result = Setting.getInstance().getInt("StatusBarHeight", 0);
		if(result != 0){
			return result;
		}
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// If the resource is absent, 0 is stored, and a stored 0 is not treated as cached, so the
		// lookup repeats.
		if(resourceId > 0){
			result = context.getResources().getDimensionPixelSize(resourceId);
		}

		Setting.getInstance().setInt("StatusBarHeight", result);
		return result;
	}


	/**
	 * Get the navigation bar height
	 */
	public static int getNavigationBarHeight(Context context){
		int result = Setting.getInstance().getInt("NavigationBarHeight", 0);
		if(result != 0){
			return result;
		}
		int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if(resourceId > 0){
			result = context.getResources().getDimensionPixelSize(resourceId);
		}

		Setting.getInstance().setInt("NavigationBarHeight", result);
		return result;
	}

	/**
	 * Turns ACTION_BATTERY_CHANGED broadcasts into ActCmn.Notify messages posted to mHandler. The
	 * views are filled on the handler's thread, and only when mContext is an ActDeviceInfo.
	 */
	public static class BatteryInfoReceiver extends BroadcastReceiver{

		private Handler mHandler;
		private Context mContext;
		public BatteryInfoReceiver(Handler handle,Context con) {
			mHandler = handle;
			mContext = con;
		}

		private void sendNotify(ActCmn.Notify notify)
		{
			Message msg = Message.obtain();
			msg.obj = notify;
			mHandler.sendMessage(msg);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{
				int statusStrId =0;
				int healthStrId =0;
				int plugStrId =0;

				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
				boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT,false);
				final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,0);
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
				final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,0);
				final int mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);
				final String mTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

				String reStatus = "";
				switch(status){
					case BatteryManager.BATTERY_STATUS_UNKNOWN:
						statusStrId = R.string.device_battery_battery_status_unknown;
						reStatus = context.getString(statusStrId);
						break;
					case BatteryManager.BATTERY_STATUS_CHARGING:
						statusStrId = R.string.device_battery_battery_status_charging;
						reStatus = context.getString(statusStrId);
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
						statusStrId = R.string.device_battery_battery_status_discharging;
						reStatus = context.getString(statusStrId);
						break;
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						statusStrId = R.string.device_battery_battery_status_no_charging;
						reStatus = context.getString(statusStrId);
						break;
					case BatteryManager.BATTERY_STATUS_FULL:
						statusStrId = R.string.device_battery_battery_status_full;
						reStatus = context.getString(statusStrId);
						break;
				}
				// Status codes outside the listed cases leave an empty string.
				final String batteryStatus = reStatus;

				String reHealth = "";
				switch(health){
					case BatteryManager.BATTERY_HEALTH_UNKNOWN:
						healthStrId = R.string.device_battery_health_status_unknown;
						reHealth = context.getString(healthStrId);
						break;
					case BatteryManager.BATTERY_HEALTH_GOOD:
						healthStrId = R.string.device_battery_health_status_good;
						reHealth = context.getString(healthStrId);
						break;
					case BatteryManager.BATTERY_HEALTH_OVERHEAT:
						healthStrId = R.string.device_battery_health_status_overheat;
						reHealth = context.getString(healthStrId);
						break;
					case BatteryManager.BATTERY_HEALTH_DEAD:
						healthStrId = R.string.device_battery_health_status_dead;
						reHealth = context.getString(healthStrId);
						break;
					case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
						healthStrId = R.string.device_battery_health_status_over_voltage;
						reHealth = context.getString(healthStrId);
						break;
					case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
						healthStrId = R.string.device_battery_health_status_unspecified;
						reHealth = context.getString(healthStrId);
						break;
				}
				final String healthStatus = reHealth;

				switch(plugged){
					case 0:plugStrId = R.string.device_battery_charging_status_uncharge;
						break;
					case BatteryManager.BATTERY_PLUGGED_AC:
						plugStrId = R.string.device_battery_charging_status_ac;
						break;
					case BatteryManager.BATTERY_PLUGGED_USB:
						plugStrId = R.string.device_battery_charging_status_usb;
						break;
					// Any plug type other than AC or USB is shown as not charging.
					default:plugStrId = R.string.device_battery_charging_status_uncharge;
				}
				final String chargingStatus = context.getString(plugStrId);
				sendNotify(new ActCmn.Notify(){
					@Override
					public void onNotify() {
						if(mContext instanceof ActDeviceInfo){
							ActDeviceInfo temActivity = (ActDeviceInfo)mContext;
							DecimalFormat df1 = ActCmn.getProtectedDecimalFormat(1);
							// Battery attribute information
							//battery health状态
							View batteryLayoutView = temActivity.findViewById(R.id.deviceBatteryLayout);

							TextView healthTextView = (TextView) (batteryLayoutView.findViewById(R.id.healthStatus));
							healthTextView.setText(healthStatus);

							DecimalFormat df0 = ActCmn.getProtectedDecimalFormat(0);
							final int totalCapacity = Integer.parseInt(DeviceInfoHelper.getBatteryFullCapacity(false));
							// Takes the level as a percentage of the full capacity, e.g. 57 * 3000
							// / 100 = 1710 mAh.
							final int currentCapacity = Integer.parseInt(df0.format(level*totalCapacity/100f).replace(".", ""));

							TextView currentCapacityTextView = (TextView)batteryLayoutView.findViewById(R.id.currentCapacity);
							currentCapacityTextView.setText(currentCapacity+"mAh"+"/"+level+"%");

							TextView totalCapacityTextView = (TextView)batteryLayoutView.findViewById(R.id.totalCapacity);
							totalCapacityTextView.setText(DeviceInfoHelper.getBatteryFullCapacity(true));

							TextView voltageTextView = (TextView)batteryLayoutView.findViewById(R.id.voltage);
							// EXTRA_VOLTAGE is in millivolts, e.g. 4213 is shown as 4.2V.
							String mVoltage = df1.format(voltage/1000f)+"V";
							voltageTextView.setText(mVoltage);

							TextView temperatureTextView = (TextView)batteryLayoutView.findViewById(R.id.temperature);
							// EXTRA_TEMPERATURE is in tenths of a degree, and integer division
							// truncates, e.g. 305 is shown as 30°C.
							String batteryTemp = (mTemperature/10)+"°C";
							temperatureTextView.setText(batteryTemp);

							TextView batteryStatusTextView = (TextView)batteryLayoutView.findViewById(R.id.batteryStatus);
							batteryStatusTextView.setText(batteryStatus);

							TextView chargingStatusTextView = (TextView)batteryLayoutView.findViewById(R.id.chargingStatus);
							chargingStatusTextView.setText(chargingStatus);

							TextView technologyTextView = (TextView)batteryLayoutView.findViewById(R.id.technology);
							technologyTextView.setText(mTechnology);

							{
								//电池温度显示
								View batteryUsageView = temActivity.findViewById(R.id.deviceTemperatureLayout).findViewById(R.id.batteryTempWidget);
								UICircleProgressBar batteryUsageProgressBar = (UICircleProgressBar)batteryUsageView.findViewById(R.id.progressBar);
								// Uses the whole-degree value times 100, e.g. 30°C sets progress
								// 3000.
								batteryUsageProgressBar.setProgress((mTemperature/10)*100);
							}
						}


					}
				});
			}
		}
	}
}
