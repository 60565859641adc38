/*
 * Requests one ad from a server, decodes its images, and hands the result to a caller-supplied
 * callback, with helpers that record exposures and clicks and act on a click. The constructor
 * fetches the server time in the background and builds a JSON request template from device data;
 * req then signs each request with an HMAC over the ad id and the server time in minutes. getAd
 * posts that JSON, parses the reply into an AdxpandContext, and downloads every image URL in
 * parallel through AsyncHttp; recvAD fires once the last download ends. The same instance reuses
 * the shared callback, the time anchor and a busy flag across calls.
 */
package com.lorsalix.cleanmaster.adx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adxpand {

	/**
	 * When true, getTime and getAd use the DEBUG_SERVER_* URLs instead of the ones built by
	 * generateAdServer.
	 */
	private static boolean				DEBUG_ADX 					= false;

	public static String				APP_KEY;

	public static long					min_interval_banner 	= 0;
	public static long					min_interval_screen 	= 0;

	private static String				DEBUG_SERVER_base 		= "http://debug.api.adserver.example/api/";
	private static final String			SERVER_GETTIME_URL_suffix
																= "gettime";
	private static final String			DEBUG_SERVER_GETTIME_URL 	= DEBUG_SERVER_base + SERVER_GETTIME_URL_suffix;
	private static final String			SERVER_GETAD_URL_suffix 	= "getad";
	private static final String			DEBUG_SERVER_GETAD_URL 		= DEBUG_SERVER_base + SERVER_GETAD_URL_suffix;
	/**
	 * Must be set before generateAdServer is called again; at class load it is still null, so the
	 * static initializer produces URLs that begin with the text "null".
	 */
	public static String				SERVER_base;
	private static String				SERVER_GETAD_URL;
	private static String				SERVER_GETTIME_URL;

	public static String				APP_SEAT_BANNER;
	public static String				APP_SEAT_SCREEN;

	/**
	 * Result of one ad request: images and texts filled by getAd, tracking URL lists read by
	 * exposureTrack and clickTrack, and the click action used by clickAD.
	 */
	public static class AdxpandContext {
		public ArrayList<Bitmap> 		bmps					= new ArrayList<Bitmap>();
		public ArrayList<String> 		texts					= new ArrayList<String>();

		// 广告相关数据
		public ArrayList<String>		listClickUrl			= new ArrayList<String>();
		public ArrayList<String>		listExposureUrl			= new ArrayList<String>();
		/**
		 * Chosen from the reply's "cat" field; only JUMP and DOWNLOAD make clickAD do anything.
		 */
		public ACTION_TYPE				acttype					= ACTION_TYPE.INVALID;
		/**
		 * Target of clickAD, taken from the reply's "cu" field; an empty value makes clickAD
		 * return at once.
		 */
		public String					acturl					= null;
		
		// 回调设置的防错成员
		public boolean					alreadyExposureTrack	= false;
		public boolean					alreadyClickTrack		= false;
	};

	//-----------------------------------------------------------------------------------
	// 接口说明 : 用于异部回调异步http请求返回数据
	//-----------------------------------------------------------------------------------
	private interface AsyncHttpCB{
		/**
		 * Called on the AsyncTask worker thread with the connection already opened and answered
		 * with status 200; the implementation owns reading its stream.
		 */
		public void success(URLConnection conn);
		public void fail();
	}

	//-----------------------------------------------------------------------------------
	// 接口说明 : 从异部操作SDK的回调
	//-----------------------------------------------------------------------------------
	public interface AdxpandCallBack{
		/**
		 * Either method may be called from a background thread, so implementations must post to
		 * the UI thread themselves before touching views.
		 */
		public void recvAD(AdxpandContext context);
		public void errAD(int errorcode, String errdetail);
	}

	//-----------------------------------------------------------------------------------
	// 缓存及获取广告结果区域
	//-----------------------------------------------------------------------------------
	private Application 				m_app;
	/**
	 * Request JSON with device fields already filled in; it still holds three format slots
	 * (signature, ad id, connection type) that getAd fills per request.
	 */
	private String						m_strJsonFormatter;
	private String						m_strCachePath;
	private AdxpandCallBack				m_acb;

	
	//-----------------------------------------------------------------------------------
	// 功能函数区域
	//-----------------------------------------------------------------------------------
	public static enum TELECOM_OPERATORS {
		/**
		 * The integer value, not the ordinal, is what goes into the request's "ispt" field.
		 */
		INVALID(0), OTHER(1), CNM(2), CNU(3), CNN(4), CNT(5), COUNT(6);

		private int nValue;

		private TELECOM_OPERATORS(int nValue) {
			this.nValue = nValue;
		}

		public int toInteger() {
			return nValue;
		}
	}

	public static enum CONNECTION_TYPE {
		INVALID(0), THE_2G(1), THE_3G(2), THE_4G(3), WIFI(4), COUNT(5);

		private int nValue;

		private CONNECTION_TYPE(int nValue) {
			this.nValue = nValue;
		}

		public int toInteger() {
			return nValue;
		}
	}
	
	public static enum ACTION_TYPE {
		INVALID(0), JUMP(1), DOWNLOAD(2), COUNT(6);

		private int nValue;

		private ACTION_TYPE(int nValue) {
			this.nValue = nValue;
		}

		/**
		 * Only 1 and 2 are recognised; any other server value, including 0 used as the default in
		 * getAd, maps to INVALID.
		 */
		public static ACTION_TYPE fromInteger(int nValue) {
			switch (nValue) {
			case 1: return JUMP;
			case 2: return DOWNLOAD;
			default: return INVALID;
			}
		}

		public int toInteger() {
			return nValue;
		}
	}

	// - 异步http处理程序 -
	private void AsyncHttp(final String url, final AsyncHttpCB callback, final int readTimeout) {
		new AsyncTask() {
			protected Object doInBackground(Object... params) {
				HttpsURLConnection https;
				HttpURLConnection httpconnect;
				URL uri;
				URLConnection conn;
				try {
					uri = new URL(url);
					conn = uri.openConnection();
					conn.setConnectTimeout(1000);
					conn.setReadTimeout(readTimeout);
					int responseCode;
					if(url.startsWith("https")) {
						https = (HttpsURLConnection) conn;
						https.setRequestMethod("GET");
						conn.connect();
						responseCode = https.getResponseCode();
					}
					else {
						httpconnect = (HttpURLConnection) conn;
						httpconnect.setRequestMethod("GET");
						conn.connect();
						responseCode = httpconnect.getResponseCode();
					}
					if (responseCode == 200)
						callback.success(conn);
						else
							callback.fail();
				} catch (Throwable exception) {
					callback.fail();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// - 初始化广告服务器地址 -
	//
	public static void generateAdServer(){
		SERVER_GETTIME_URL = SERVER_base + SERVER_GETTIME_URL_suffix;
		SERVER_GETAD_URL = SERVER_base + SERVER_GETAD_URL_suffix;
	}

	static{
		generateAdServer();
	}
	
	// - 构造函数 -
	public Adxpand(Application app, final AdxpandCallBack acb, String strBaseCachePath) {

		// gettime, 无论调用get ad都要getime的，所以这里就立即getimte一次
		new AsyncTask() {
			protected Object doInBackground(Object... params) {
				getTime();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		m_app = app;
		m_acb = acb;
		m_strCachePath = strBaseCachePath;

		m_abGettingAd = new AtomicBoolean(false);

		// 初始化json生成字符串
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;

		// A WebView is created only to read the default user agent string sent as "ua".
		WebView webview = new WebView(app);
		WebSettings webSettings = webview.getSettings();
		String strUserAgent = webSettings.getUserAgentString();

		// 取得最后一次位置信息
		LocationManager locMng = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locMng.getProviders(true);
		double dLongitude = 0;
		double dLatitude = 0;
		String provider = null;
		// The GPS provider is preferred over the network one; with neither enabled the location
		// stays 0,0.
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
		} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		} else {
			provider = null;
		}
		if (!TextUtils.isEmpty(provider)) {
			// Reading the last location can throw, for example when location permission is
			// missing, and the coordinates then stay 0.
			try{
				// 获取当前的位置
				Location lastLocation = locMng.getLastKnownLocation(provider);
				if (lastLocation != null) {
					dLongitude = lastLocation.getLongitude();
					dLatitude = lastLocation.getLatitude();
				}
			}
			catch (Throwable e){}
		}

		String strDeviceId = getDeviceId(app);

		// sig、adid、connt 为占位符，在 getAd 中填入
		m_strJsonFormatter = 
				String.format(Locale.US, "{\"sig\":\"%%s\","
								+ "\"apiv\":1,"
								+ "\"adid\":\"%%s\","
								+ "\"dt\":1,"
								+ "\"imei\":\"%s\","
								+ "\"idfa\":\"\","
								+ "\"ost\":1,"
								+ "\"osv\":\"%s\","
								+ "\"vendor\":\"%s\","
								+ "\"model\":\"%s\","
								+ "\"aid\":\"%s\","
								+ "\"connt\":%%d,"
								+ "\"ispt\":%d,"
								+ "\"ua\":\"%s\","
								+ "\"sw\":%d,"
								+ "\"sh\":%d,"
								+ "\"lo\":%f,"
								+ "\"la\":%f,"
								+ "\"prov\":\"\","
								+ "\"city\":\"\","
								+ "\"addr\":\"\","
								+ "\"sex\":%d,"
								+ "\"age\":\"24-32\","
								+ "\"tag\":\"office\"}",
						getIMEI(app),	//imei
						Build.VERSION.RELEASE,//osv
						Build.BRAND,//vendor
						Build.MODEL,//model
						strDeviceId,//aid
						getTelecomOperator(app).toInteger(),//ispt
						strUserAgent,//ua
						screenWidth,//sw
						screenHeight,//sh
						dLongitude,//lo
						dLatitude,//la
						1//sex
						);					
	}

	/**
	 * True when called on the thread that owns the main Looper; req uses it to move network work
	 * off the UI thread.
	 */
	private boolean inMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	// 1. 若调用成功将返回true
	private boolean openBrowser(Activity act, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			act.startActivity(intent);
			return true;
		} catch (Exception e1) {
		}
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			act.startActivity(intent);
			return true;
		} catch (Exception e3) {
			Log.e("Sample", "Unaccept exception when open " + url);
		}
		return false;
	}

	/**
	 * Hands the file to the system package installer through an ACTION_VIEW intent with the APK
	 * MIME type; FLAG_ACTIVITY_NEW_TASK is set because ctx may be the Application rather than an
	 * Activity.
	 */
	private void installApk(Context ctx, String strFilePath) throws FileNotFoundException {
		if (strFilePath == null)
			throw new NullPointerException("SelfUpdate.installApk strFilePath is null");
		File file = new File(strFilePath);
		if(!file.exists())
			throw new FileNotFoundException("SelfUpdate.installApk file not exist");
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		ctx.startActivity(intent);
	}

	/**
	 * Downloads with a 15 second read timeout into one fixed file under the cache path, so
	 * concurrent downloads share the same temporary file. The install step runs only when the URL
	 * contains ".apk" in any letter case.
	 */
	public void downloadFile(final Context ctx, final String url) {
		AsyncHttp(url, new AsyncHttpCB() {
			public void success(URLConnection conn) {
				InputStream input = null;
				FileOutputStream output = null;
				byte[] buffer = new byte[128 * 1024];
				// m_strCachePath is joined without a separator, so it must end with a path
				// separator.
				String temp_filepath = m_strCachePath + "general_download.temp";
				File file = new File(temp_filepath);
				if(file.exists()) {
					file.delete();
					// 能删除但删除不成功就不管了
					if(file.exists())
						return;
				}
				try {
					input = conn.getInputStream();
					output = new FileOutputStream(file);
					for (;;) {
						int len = input.read(buffer);
						if (len == -1)
							break;
						output.write(buffer, 0, len);
					}
					output.flush();
					// The extension is checked on the URL, not on the response content type.
					if(url.toLowerCase().contains(".apk")) {
						installApk(ctx, file.getPath());
					}
				} catch (IOException e) {
					Log.e("Sample", "Download file failure");
				} finally {
					try {
						if (input != null)
							input.close();
						if (output != null)
							output.close();
					} catch (IOException e) {
						Log.e("Sample", "Download file failure");
					}
				}
			}

			public void fail() {
				Log.e("Sample", "Download file failure");
			}
		}, 15000);
	}
	/**
	 * Does nothing for a null context or an empty acturl; JUMP needs the activity to start the
	 * browser, while DOWNLOAD uses the application context stored by the constructor.
	 */
	public void clickAD(final Activity activity, final AdxpandContext context) {
		if(context == null || TextUtils.isEmpty(context.acturl))
			return;
		
		switch(context.acttype){
		case JUMP:
			openBrowser(activity, context.acturl);
			break;
		case DOWNLOAD:
			downloadFile(m_app, context.acturl);
			break;
			default:
				break;
		}
	}

	/**
	 * Sends one GET per click URL with a 1 second read timeout and counts them down; the last one
	 * to finish logs how many succeeded and marks the context as tracked only when none failed.
	 * The flag is set asynchronously, so two calls in quick succession both send every URL.
	 */
	public void clickTrack(final AdxpandContext ctx) {
		if(ctx == null)
			return;
		
		if(ctx.alreadyClickTrack){
			Log.e("Sample", "Already click track.");
		}
		else{
			final int total = ctx.listClickUrl.size();
			if(total != 0){
				// Shared by all callbacks of this call: remaining reaches 0 on exactly the last
				// finished request, whether it succeeded or failed.
				final AtomicInteger remaining = new AtomicInteger(total);
				final AtomicInteger failed = new AtomicInteger();
				for(String url : ctx.listClickUrl){
					AsyncHttp(url, new AsyncHttpCB(){
						public void success(URLConnection conn) {
							
							int result = remaining.decrementAndGet();
							if(result == 0){
								// Example: 3 URLs with one failure logs "2/3" and leaves
								// alreadyClickTrack false.
								Log.e("Sample", String.format("Click-Track request success %d/%d.", total - failed.get(), total));
								if(failed.get() == 0)
									ctx.alreadyClickTrack = true;
							}
						}
						public void fail() {
							failed.incrementAndGet();
							int result = remaining.decrementAndGet();
							
							if(result == 0){
								Log.e("Sample", String.format("Click-Track request success %d/%d.", total - failed.get(), total));
								if(failed.get() == 0)
									ctx.alreadyClickTrack = true;
							}
						}
					}, 1000);
				}
			}
		}
	}
	
	/**
	 * Same counting scheme as clickTrack, applied to the exposure URLs and the
	 * alreadyExposureTrack flag.
	 */
	public void exposureTrack(final AdxpandContext ctx) {
		if(ctx == null)
			return;
		
		if(ctx.alreadyExposureTrack){
			Log.e("Sample", "Already exposure track.");
		}
		else{
			final int total = ctx.listExposureUrl.size();
			if(total != 0){
				final AtomicInteger remaining = new AtomicInteger(total);
				final AtomicInteger failed = new AtomicInteger();
				for(String url : ctx.listExposureUrl){
					AsyncHttp(url, new AsyncHttpCB(){
						public void success(URLConnection conn) {
							
							int result = remaining.decrementAndGet();
							if(result == 0){
								Log.e("Sample", String.format("Exposure-Track request success %d/%d.", total - failed.get(), total));
								if(failed.get() == 0)
									ctx.alreadyExposureTrack = true;
							}
						}
						public void fail() {
							failed.incrementAndGet();
							int result = remaining.decrementAndGet();
							
							if(result == 0){
								Log.e("Sample", String.format("Exposure-Track request success %d/%d.", total - failed.get(), total));
								if(failed.get() == 0)
									ctx.alreadyExposureTrack = true;
							}
						}
					}, 1000);
				}
			}
		}
	}

	/**
	 * Busy flag that makes getAd drop a request while another one is still posting and parsing; it
	 * is cleared before the image downloads finish.
	 */
	private AtomicBoolean m_abGettingAd;

	/**
	 * Server time in seconds from the "t" field of the last successful gettime reply; -1 means no
	 * anchor yet, which makes req call getTime again.
	 */
	private long m_lServerAnchorTimeInSecond = -1;
	/**
	 * Local time in milliseconds when that reply arrived, so getAd can move the anchor forward by
	 * the elapsed time.
	 */
	private long m_lRespRecvTime = -1;
	/**
	 * Blocking GET with 15 second timeouts; it updates the anchor only when the reply has "c"
	 * equal to 0, and then sets the receive time only if "t" parses. Every failure is caught and
	 * logged, leaving earlier values in place.
	 */
	private void getTime() {
		try {
			URL url = new URL(DEBUG_ADX ? DEBUG_SERVER_GETTIME_URL : SERVER_GETTIME_URL);
			HttpURLConnection connection = null;
			InputStream is = null;
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestProperty("Content-Type", "application/json");
				is = connection.getInputStream();
				String strResult = "";
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String lineString = null;
				while ((lineString = reader.readLine()) != null)
					strResult += lineString;
				JSONObject jobjResp = new JSONObject(strResult);
				int c = jobjResp.getInt("c");
				if (c != 0) {
					Log.e("Sample", String.format("c:%d, Get server time fail.", c));
				} else {
					m_lServerAnchorTimeInSecond = getJSONInt(jobjResp, "t", -1);
					if (m_lServerAnchorTimeInSecond != -1) {
						m_lRespRecvTime = System.currentTimeMillis();
						Log.e("Sample", "Get server time success.");
					} else {
						m_lRespRecvTime = -1;
						Log.e("Sample", "Get server time success but analyse fail.");
					}
				}
			} finally {
				if (is != null)
					is.close();
				if (connection != null)
					connection.disconnect();
			}
		} catch (Throwable exception) {
			Log.e("Sample", "Get time request occur exception, msg: " + exception.toString());
		}
	}

	/**
	 * Maps the active network to the request's "connt" value: WIFI for Wi-Fi, 2G, 3G or 4G from
	 * the mobile subtype, and INVALID when nothing is connected or the type is not listed.
	 */
	public CONNECTION_TYPE getConnType(Context ctx) {
		CONNECTION_TYPE nConnType = CONNECTION_TYPE.INVALID;

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return nConnType;

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return nConnType;
		
		int netType = info.getType();
		switch (netType) {
		case ConnectivityManager.TYPE_WIFI: {
			nConnType = CONNECTION_TYPE.WIFI;
			break;
		}
		case ConnectivityManager.TYPE_MOBILE: {
			int nSubType = info.getSubtype();
			switch (nSubType) {
			// A mobile network with an unknown subtype is reported as WIFI here, not INVALID.
			case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
				nConnType = CONNECTION_TYPE.WIFI;
				break;
			}
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_1xRTT: {
				nConnType = CONNECTION_TYPE.THE_2G;
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS: {
				nConnType = CONNECTION_TYPE.THE_3G;
				break;
			}
			case TelephonyManager.NETWORK_TYPE_LTE: {
				nConnType = CONNECTION_TYPE.THE_4G;
				break;
			}
			default:
				nConnType = CONNECTION_TYPE.INVALID;
			}
			break;
		}
		default:
			nConnType = CONNECTION_TYPE.INVALID;
		}

		return nConnType;
	}
	
	/**
	 * Classifies the carrier first by the first three digits of the SIM's phone number, then by
	 * the network operator code, and returns OTHER when neither matches.
	 */
	private TELECOM_OPERATORS getTelecomOperator(Context ctx) {
		// Name of Chinese mobile telecom operators is CNM(China Mobile), CNU(China Unicom), CNT(China Telecom)
		String line = "";

		TelephonyManager tm = null;
		try {
			tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
			return TELECOM_OPERATORS.OTHER;
		}
		
		line = tm.getLine1Number();
		if (!TextUtils.isEmpty(line)) {
			// 1. 根据电话号码判断
			line = line.trim();
			// Requires at least four characters although only the first three are compared, so a
			// three-digit number skips to the network operator check.
			if (line.length() >= 4) {
				String line_pre3 = line.substring(0, 3);
				if (line_pre3.equals("134") || line_pre3.equals("135") || line_pre3.equals("136") || line_pre3.equals("137") || line_pre3.equals("138")
						|| line_pre3.equals("139") || line_pre3.equals("147") || line_pre3.equals("150") || line_pre3.equals("151")
						|| line_pre3.equals("152") || line_pre3.equals("157") || line_pre3.equals("158") || line_pre3.equals("159")
						|| line_pre3.equals("178") || line_pre3.equals("182") || line_pre3.equals("183") || line_pre3.equals("184")
						|| line_pre3.equals("187") || line_pre3.equals("188"))
					return TELECOM_OPERATORS.CNM;

				if (line_pre3.equals("130") || line_pre3.equals("131") || line_pre3.equals("132") || line_pre3.equals("155") || line_pre3.equals("156")
						|| line_pre3.equals("185") || line_pre3.equals("186") || line_pre3.equals("145") || line_pre3.equals("176"))
					return TELECOM_OPERATORS.CNU;

				if (line_pre3.equals("133") || line_pre3.equals("153") || line_pre3.equals("177") || line_pre3.equals("180") || line_pre3.equals("181")
						|| line_pre3.equals("189"))
					return TELECOM_OPERATORS.CNT;
			}
		}

		// 2. 根据网络运营商代码判断
		line = tm.getNetworkOperator();
		if (!TextUtils.isEmpty(line)) {
			if (line.equals("46000") || line.equals("46002"))
				return TELECOM_OPERATORS.CNM;
			else if (line.equals("46001"))
				return TELECOM_OPERATORS.CNU;
			else if (line.equals("46003"))
				return TELECOM_OPERATORS.CNT;
		}
		return TELECOM_OPERATORS.OTHER;
	}

	/**
	 * Cache of the device id; once it holds a non-empty value later calls return it without asking
	 * TelephonyManager again.
	 */
	private String 		strIMEI = null;
	/**
	 * Set to 1 when a device id was found and 0 when the last slot tried returned none; it stays
	 * -1 when no slot loop ran.
	 */
	private int			m_nExistImei = -1;
	/**
	 * Asks for the default device id, then on API 23 and later tries each phone slot in order and
	 * keeps the first non-empty one. With no id found it returns a string of fifteen '0'
	 * characters, which is also cached because it is non-empty.
	 */
	private String getIMEI(Context ctx){
		if (!TextUtils.isEmpty(strIMEI))
			return strIMEI;
		
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		strIMEI = tm.getDeviceId();
		if (!TextUtils.isEmpty(strIMEI)) {
			m_nExistImei = 1;
		}
		//处理双卡系统
		if (TextUtils.isEmpty(strIMEI))
		{
			if (Build.VERSION.SDK_INT >= 23) {
				for (int i = 0; i < tm.getPhoneCount(); i++) {
					strIMEI = tm.getDeviceId(i);
					m_nExistImei = TextUtils.isEmpty(strIMEI) ? 0 : 1;
					if (m_nExistImei == 1) {
						break;
					}
				}
			}

		}
		if (TextUtils.isEmpty(strIMEI)) {
			strIMEI = "";
			for (int i = 0; i < 15; i++)
				strIMEI += "0";
		}
		return strIMEI;
	}
	
	/**
	 * Returns the ANDROID_ID setting, or "0" when it cannot be read or is empty.
	 */
	private String getDeviceId(Context ctx) {
	        String android_id = null;
	        try {
	            android_id = Settings.Secure.getString(ctx.getContentResolver(),
	                    Settings.Secure.ANDROID_ID);
	        } catch (Exception e) {
	        }
	        if (TextUtils.isEmpty(android_id))
	            return "0";
	        return android_id;
	}
	
	/**
	 * The three getJSON helpers return the default when the key is missing or the value has the
	 * wrong type, because the org.json getters throw in those cases.
	 */
	private int getJSONInt(JSONObject obj, String key, int defval) {
		int ret = defval;
		try {
			ret = obj.getInt(key);
		} catch (Exception e) {
		}
		return ret;
	}

	private long getJSONLong(JSONObject obj, String key, long defval) {
		long ret = defval;
		try {
			ret = obj.getLong(key);
		} catch (Exception e) {
		}
		return ret;
	}

	private String getJSONString(JSONObject obj, String key, String defval) {
		String ret = defval;
		try {
			ret = obj.getString(key);
		} catch (Exception e) {
		}
		return ret;
	}
	/**
	 * Posts the JSON body with 5 second timeouts and returns the whole reply with line breaks
	 * removed. A non-200 status leaves input null, so building the reader throws and the catch
	 * block logs the status code and rethrows.
	 */
	private String httpPost(String url, String json) throws IOException {
		HttpURLConnection conn = null;
		OutputStream output = null;
		InputStream input = null;
		try {
			URL uri = new URL(url);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			output = conn.getOutputStream();
			// getBytes without a charset uses the platform default encoding for the body.
			output.write(json.getBytes());
			output.flush();
			// output is closed and set to null here so the finally block does not close it a
			// second time.
			output.close();
			output = null;
			if (conn.getResponseCode() == 200)
				input = conn.getInputStream();
			else
				input = null;
			String strResult = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String lineString = null;
			while ((lineString = reader.readLine()) != null)
				strResult += lineString;
			return strResult;
		} catch (Throwable exception) {
			try{
				Log.e("Sample", String.format("POST http request occur exception, code:%d, exp:%s ", conn.getResponseCode(), exception.toString()));
			}
			catch(Throwable t){
				Log.e("Sample", "POST http request occur exception, msg: " + exception.toString());
			}
			
			exception.printStackTrace();
			throw exception;
		} finally {
			if (output != null)
				output.close();
			if (input != null)
				input.close();
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Runs on a background thread: signs the request, posts it, fills an AdxpandContext from the
	 * reply and then downloads the images in parallel. recvAD fires only after the last image
	 * request ends; a reply without images or with a non-zero "c" goes to errAD instead.
	 */
	private void getAd(String strSecretKey, String strAdId) {
		// 避免并发
		if (m_abGettingAd.get()) {
			Log.e("Sample", "Getting AD, please wait.");
			return;
		}
		m_abGettingAd.set(true);

		try {
			// 服务器时间
			long lCurrServerTimeInSecond = (System.currentTimeMillis() - m_lRespRecvTime) / 1000 + m_lServerAnchorTimeInSecond;

			String signature = getSignature(strSecretKey, strAdId, lCurrServerTimeInSecond);

			// Fills the three slots left in the template; with an empty signature from
			// getSignature the request still goes out with "sig" empty.
			String strSendJson = String.format(Locale.US, m_strJsonFormatter, signature, strAdId, getConnType(m_app).toInteger());

			try {
				String strRespJson = httpPost(DEBUG_ADX ? DEBUG_SERVER_GETAD_URL : SERVER_GETAD_URL, strSendJson);

				JSONObject jobjResp = new JSONObject(strRespJson);
				int c = jobjResp.getInt("c");
				if (c != 0) {
					// The "d" field carries the server's error text; the server's non-zero "c" is
					// passed on unchanged as the error code.
					Log.e("Sample", String.format("c:%d, %s", c, getJSONString(jobjResp, "d", "no json value")));
					m_acb.errAD(c, getJSONString(jobjResp, "d", "no json value"));
					return;
				}

				final AdxpandContext ad = new AdxpandContext();

				// 点击钩子
				ad.acttype = ACTION_TYPE.fromInteger(getJSONInt(jobjResp, "cat", 0));
				ad.acturl = getJSONString(jobjResp, "cu", "");
				
				// 图像列表 - ArrayList<String>
				final ArrayList<String> urls = new ArrayList<String>();
				{
					JSONArray array = null;
					try {
						// Each entry of "mcs" is an object whose "u" field is an image URL; empty
						// URLs are skipped, and a malformed array stops the loop but keeps URLs
						// already added.
						array = jobjResp.getJSONArray("mcs");
						int total = array.length();
						for (int i = 0; i < total; ++i) {
							String url = getJSONString(array.getJSONObject(i), "u", "");
							if (!TextUtils.isEmpty(url)) {
								urls.add(url);
							}
						}
					} catch (Exception e) {
					}
				}

				// 文字列表
				{
					JSONArray array = null;
					try {
						// Texts are kept in reply order, with an empty string for an entry that
						// has no "t".
						array = jobjResp.getJSONArray("tcs");
						int total = array.length();
						if (total > 0) {
							for (int i = 0; i < total; ++i) {
								ad.texts.add(getJSONString(array.getJSONObject(i), "t", ""));
							}
						}
					} catch (Exception e) {
					}
				}
				
				// 曝光
				{
					try {
						// "extck" and "ctck" are plain string arrays of tracking URLs; a missing
						// array leaves the list empty, which turns the matching track call into a
						// no-op.
						JSONArray array = jobjResp.getJSONArray("extck");
						int total = array.length();
						for (int i = 0; i < total; ++i) {
			            	ad.listExposureUrl.add(array.getString(i));
						}
					} catch(Throwable t) {
					}
				}
				
				// 点击
				{
					try {
						JSONArray array = jobjResp.getJSONArray("ctck");
						int total = array.length();
						for (int i = 0; i < total; ++i) {
			            	ad.listClickUrl.add(array.getString(i));
						}
					} catch(Throwable t) {
					}
				}
				
				if (!urls.isEmpty()) {
					// Counts outstanding image downloads; only the callback that brings it to 0
					// delivers the ad, so ad.bmps holds only the images that decoded, in
					// completion order, not reply order.
					final AtomicInteger pending = new AtomicInteger(urls.size());
					for (int i = 0; i < urls.size(); ++i) {
						AsyncHttp(urls.get(i), new AsyncHttpCB() {

							public void success(URLConnection conn) {
								InputStream input = null;
								try {
									input = conn.getInputStream();
									// Reads in 64 KB chunks into a 512 KB buffer and stops before
									// a chunk would reach the end. Example: after seven full
									// chunks total is 458,752; an eighth would make 524,288, which
									// is not below 524,288, so reading stops and a larger image is
									// decoded truncated.
									byte[] buffer = new byte[512 * 1024];
									byte[] temp = new byte[64 * 1024];
									int total = 0;
									for (;;) {
										int len = input.read(temp, 0, temp.length);
										if (len <= 0 || total + len >= buffer.length)
											break;
										System.arraycopy(temp, 0, buffer, total, len);
										total += len;
									}
									// decodeByteArray returns null for data it cannot decode,
									// which is logged but still counts as a finished request.
									Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, total);
									if (bmp != null) {
										ad.bmps.add(bmp);
										Log.e("Sample", "Get image success");
									} else {
										Log.e("Sample", "Get image failed");
									}
									int result = pending.decrementAndGet();
									if (result <= 0) {
										if (m_acb != null) {
											m_acb.recvAD(ad);
										}
									}
								} catch (Throwable e) {
									fail();
								} finally {
									if (input != null) {
										try {
											input.close();
										} catch (Throwable e) {
										}
									}
								}
							}

							public void fail() {
								// 异步请求可能不是同时才结束的，任何一个以fail结束都要将计数器处理
								Log.e("Sample", "Get image request failed");
								int result = pending.decrementAndGet();
								if (result == 0) {
									if (m_acb != null) {
										m_acb.recvAD(ad);
									}
								}
							}
						}, 5000);
					}

				} else {
					Log.e("Sample", "This AD creative have no image source.");
					// Called without a null check on m_acb, unlike the other callback calls in
					// this method.
					m_acb.errAD(-1, "This AD creative have no image source.");
				}
			} finally {
				// Clears the busy flag as soon as the post and parsing end, while image downloads
				// may still be running, so a new request can start before recvAD for this one.
				m_abGettingAd.set(false);
			}
		} catch (Throwable exception) {
			try{
				Log.e("Sample", String.format("Get ad request occur exception, exp:%s ", exception.toString()));
			}
			catch(Throwable t){
				Log.e("Sample", "Get ad request occur exception, msg: " + exception.toString());
			}
			
			exception.printStackTrace();
			// Covers exceptions thrown before the inner try, for example while computing the
			// signature or formatting the request.
			m_abGettingAd.set(false);
			if (m_acb != null)
				m_acb.errAD(-1, exception.toString());
		}
	}

	/**
	 * Builds a 24-byte block of the 16 bytes decoded from the 32-hex-digit ad id followed by the
	 * server time in minutes as 8 little-endian bytes. It signs that block with HMAC-SHA1 keyed by
	 * the 16 bytes decoded from the 32-hex-digit secret, and returns the 20-byte result as 40
	 * uppercase hex digits. Inputs of any other length, or a parsing or crypto exception, give an
	 * empty string.
	 */
	private String getSignature(String strSecretKey, String strAdId, long time) {
		String signature = "";
		if(strSecretKey.length() != 32 || strAdId.length() != 32)
			return signature;
		// 获取SignatureKey
		try {
			byte[] secret_key = null;
			{
				byte[] secret_key_struct = new byte[24];

				// Rounds up for odd lengths, but since both strings are checked to be 32
				// characters this is always 16 bytes here.
				int length = strAdId.length() / 2 + ((strAdId.length() % 2 == 0) ? 0 : 1);
				byte[] adid_byte = new byte[length];
				for (int i = 0; i < adid_byte.length; ++i) {
					String val = strAdId.substring(2 * i, Math.min(2 * i + 2, strAdId.length()));
					adid_byte[i] = (byte) Integer.parseInt(val, 16);
				}

				System.arraycopy(adid_byte, 0, secret_key_struct, 0, 16);

				// 以分钟为单位的服务器时间，按小端序写入
				{
					// Seconds become whole minutes, so requests within the same server minute
					// share a key. Example: 125 s gives 2, stored as byte 16 = 2 and bytes 17 to
					// 23 = 0.
					time /= 60;
					secret_key_struct[16] = (byte) ((time & 0x00000000000000FFL) >>> 0);
					secret_key_struct[17] = (byte) ((time & 0x000000000000FF00L) >>> 8);
					secret_key_struct[18] = (byte) ((time & 0x0000000000FF0000L) >>> 16);
					secret_key_struct[19] = (byte) ((time & 0x00000000FF000000L) >>> 24);
					secret_key_struct[20] = (byte) ((time & 0x000000FF00000000L) >>> 32);
					secret_key_struct[21] = (byte) ((time & 0x0000FF0000000000L) >>> 40);
					secret_key_struct[22] = (byte) ((time & 0x00FF000000000000L) >>> 48);
					secret_key_struct[23] = (byte) ((time & 0xFF00000000000000L) >>> 56);
				}

				// 生成SECRETKEY
				{
					// 读取 securitykey_sign
					byte[] secret_key_sign = null;
					{
						length = strSecretKey.length() / 2 + ((strSecretKey.length() % 2 == 0) ? 0 : 1);
						secret_key_sign = new byte[length];
						for (int i = 0; i < secret_key_sign.length; ++i) {
							String val = strSecretKey.substring(2 * i, Math.min(2 * i + 2, strSecretKey.length()));
							secret_key_sign[i] = (byte) Integer.parseInt(val, 16);
						}
					}
					Mac mac = Mac.getInstance("HmacSHA1");
					mac.init(new SecretKeySpec(secret_key_sign, "HmacSHA1"));
					secret_key = mac.doFinal(secret_key_struct);
				}
			}

			// 数组变成字符串
			signature = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", secret_key[0],
					secret_key[1], secret_key[2], secret_key[3], secret_key[4], secret_key[5], secret_key[6], secret_key[7], secret_key[8],
					secret_key[9], secret_key[10], secret_key[11], secret_key[12], secret_key[13], secret_key[14], secret_key[15], secret_key[16],
					secret_key[17], secret_key[18], secret_key[19]);

		} catch (Throwable t) {
		}

		return signature;
	}
	
	/**
	 * Entry point for an ad request; when called on the main thread the work moves to the thread
	 * pool, otherwise it blocks the caller. The time is fetched first when no anchor exists yet,
	 * and results arrive through the callback.
	 */
	public void req(final String strSecretKey, final String strAdId) {
		if (inMainThread()) {
			
			new AsyncTask() {
				protected Object doInBackground(Object... params) {
					if (m_lServerAnchorTimeInSecond == -1)
						getTime();
					getAd(strSecretKey, strAdId);
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			if (m_lServerAnchorTimeInSecond == -1)
				getTime();
			getAd(strSecretKey, strAdId);
		}
	}
	
	
	/**
	 * Swaps the callback used by later and still-running requests and returns the previous one so
	 * the caller can restore it.
	 */
	public AdxpandCallBack setCallBack(AdxpandCallBack acb) {
		AdxpandCallBack acbOldCB = m_acb;
		m_acb = acb;
		return acbOldCB;
	}
}
