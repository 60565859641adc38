/*
 * Fetches, parses and acts on ad responses. parseAdInfo turns a JSON reply into an AdInfo holding
 * images, texts, tracker URLs, wake-up entries and a click action. exposureTrack and clickTrack
 * request every tracker URL through asyncHttp and mark the AdInfo only once all of them succeed.
 * clickAD first tries the wake-up deep links, then opens the click URL in an external browser or
 * the in-app AdViewAct, or downloads and installs an APK. asyncHttp runs on the AsyncTask thread
 * pool, so its callbacks, including the download and install, run on a background thread;
 * getUrlImage instead blocks its caller.
 */
package com.lorsalix.cleanmaster.adx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.helloadx.act.AdViewAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelloAdxUtil {
    /**
     * Returns defaultValue when the key is absent or its value can't be read as an int, because
     * every exception from getInt is swallowed; the long and string variants below follow the same
     * rule.
     */
    private static int getJSONInt(JSONObject object, String name, int defaultValue) {
        int nReturnValue = defaultValue;
        try {
            nReturnValue = object.getInt(name);
        } catch (Exception e) {
        }
        return nReturnValue;
    }

    private static long getJSONLong(JSONObject object, String name, long defaultValue) {
        long lReturnValue = defaultValue;
        try {
            lReturnValue = object.getLong(name);
        } catch (Exception e) {
        }
        return lReturnValue;
    }

    private static String getJSONString(JSONObject object, String name, String defaultValue) {
        String strReturnValue = defaultValue;
        try {
            strReturnValue = object.getString(name);
        } catch (Exception e) {
        }
        return strReturnValue;
    }

    /**
     * Uses the application context from AppMain, so it needs no Activity; any exception, including
     * NameNotFoundException for an unknown package, yields false.
     */
    public static boolean isAppInstalled(String strPKGName) { //判断APP是否安装
        try {
            PackageManager localPackageManager = AppMain.getInstance().getPackageManager();
            localPackageManager.getApplicationInfo(strPKGName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception localException) {
            return false;
        }
        return true;
    }

    /**
     * Starts the system package installer on a file URI; FLAG_ACTIVITY_NEW_TASK is required
     * because downloadFile calls this with the application context from a background callback, not
     * an Activity.
     */
    private static void installApk(Context context, String strFilePath) throws FileNotFoundException {
        if (strFilePath == null)
            throw new NullPointerException("SelfUpdate.installApk strFilePath is null");

        File apkFile = new File(strFilePath);

        if (!apkFile.exists())
            throw new FileNotFoundException("SelfUpdate.installApk file not exist");

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 调用外部浏览器打开
     */
    private static boolean openBrowser(Activity activity, String strURL) {
        // Tries the stock browser component first; if that activity can't be started, falls back
        // to any activity that handles a browsable VIEW intent. As written, it returns true only
        // when the fallback launches, and false both after the first path and when both fail.
        try {
            Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
            localIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            activity.startActivity(localIntent);
            return false;
        } catch (Exception localException1) {
            try {
                Intent localIntent2 = new Intent();
                localIntent2.setAction(Intent.ACTION_VIEW);
                localIntent2.addCategory(Intent.CATEGORY_BROWSABLE);
                localIntent2.setData(Uri.parse(strURL));
                activity.startActivity(localIntent2);
                return true;
            } catch (Exception localException2) {
                Log.e("Sample", "Unaccept exception when open " + strURL);
            }
        }
        return false;
    }

    // 调用内部浏览器打开
    private static boolean openInnerBrowser(Activity context, String strUrl) {
        // Hands the URL to AdViewAct under the "url" extra; returns false only if startActivity
        // throws.
        try {
            Intent intent = new Intent(context, AdViewAct.class);
            intent.putExtra("url", strUrl);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The read timeout is 15 seconds here, against 1 second for tracker requests, since the whole
     * file body is read within the success callback.
     */
    public static void downloadFile(final Context context, final String localFilePath, String remoteFileURL) {
        asyncHttp(remoteFileURL, new AsyncHttpCB() {
            @Override
            public void fail() {
                Log.e("Sample", "Download file failure");
            }

            @Override
            public void success(URLConnection urlConnection) {
                // 128 KB copy buffer; the loop writes only nReadSize bytes per pass, so a short
                // final read doesn't write stale data.
                byte[] blocks = new byte[128 * 1024];
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                File localFile = new File(localFilePath);

                // An existing file is deleted first; if deletion fails the download is silently
                // dropped rather than written over the old file.
                if (localFile.exists()) {
                    localFile.delete();
                    if (localFile.exists())
                        return;
                }

                try {
                    inputStream = urlConnection.getInputStream();
                    fileOutputStream = new FileOutputStream(localFile);

                    for (; ; ) {
                        int nReadSize = inputStream.read(blocks);
                        if (nReadSize == -1)
                            break;

                        fileOutputStream.write(blocks, 0, nReadSize);
                    }

                    fileOutputStream.flush();
                    // Install runs only after the full stream was copied and flushed; a
                    // FileNotFoundException from installApk is an IOException, so it is logged by
                    // the catch below.
                    installApk(context, localFile.getPath());
                } catch (IOException ex) {
                    Log.e("Sample", "Download file failure");
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();

                        if (fileOutputStream != null)
                            fileOutputStream.close();
                    } catch (IOException ex) {
                        Log.e("Sample", "Download file failure");
                    }
                }
            }
        }, 15 * 1000);
    }

    /**
     * Each image slot from the "mcs" array; nIdx and strName let callers match it with a TCS text
     * entry.
     */
    public static class MCS implements Serializable {// 样式图片的对象
        public int nIdx;
        public String strName;
        public String strUrl;
        public int nWidth;
        public int nHeight;
    }

    public static class TCS implements Serializable { // 图片对应说明标题的对象
        public int nIdx;
        public String strName;
        public String strContent;
    }

    public static class WakeupEntrie implements Serializable {
        public String strPackageName;
        public String strUri;
    }

    /**
     * Wake-up deep links tried in list order by clickAD; always non-null after construction, so
     * the loop there needs no null check.
     */
    public static class WakeUp implements Serializable {
        ArrayList<WakeupEntrie> entries;

        public WakeUp() {
            entries = new ArrayList();
        }
    }

    /**
     * Integer codes come from the "cat" key of the ad JSON; fromInteger maps any unknown code to
     * INVALID and never returns COUNT.
     */
    public enum ACTION_TYPE {
        INVALID(0), OPEN_EX_BROWSER(1), OPEN_INNER_BROWSER(2), DOWNLOAD(3), COUNT(4);

        private int nValue;

        ACTION_TYPE(int value) {
            this.nValue = value;
        }

        public static ACTION_TYPE fromInteger(int nValue) {
            switch (nValue) {
                case 1:
                    return OPEN_EX_BROWSER;
                case 2:
                    return OPEN_INNER_BROWSER;
                case 3:
                    return DOWNLOAD;
                case 0:
                default:
                    return INVALID;
            }
        }

        public int toInteger() {
            return nValue;
        }
    }

    /**
     * Every nested type implements Serializable so the whole AdInfo graph can be serialized; the
     * two already* flags are set by the tracking methods to stop repeat reporting.
     */
    public static class AdInfo implements Serializable {
        public ArrayList<HelloAdxUtil.MCS> imgs = new ArrayList();
        public ArrayList<HelloAdxUtil.TCS> texts = new ArrayList();
        public ArrayList<String> listClickTrackerUrl = new ArrayList();
        public ArrayList<String> listExposureTrackerUrl = new ArrayList();
        public HelloAdxUtil.ACTION_TYPE eClickActionType = ACTION_TYPE.INVALID;
        public String strClickActionURL = null;
        public boolean alreadyExposureTrack = false;
        public boolean alreadyClickTrack = false;
        public HelloAdxUtil.WakeUp wa = new HelloAdxUtil.WakeUp();
    }

    /**
     * Returns null when "c" is missing or non-zero, or when any later step throws, so a partly
     * parsed AdInfo is never returned.
     */
    public static AdInfo parseAdInfo(String strJSON) {
        AdInfo info = null;

        try {
            JSONObject tmpjson = new JSONObject(strJSON);

            // getInt throws when "c" is absent, which lands in the catch and returns null.
            int c = tmpjson.getInt("c");
            if (c != 0) {
                // Logs the "d" value alongside the nonzero code to explain the rejection.
                Log.e("Sample", String.format("c:%d, %s", c, getJSONString(tmpjson, "d", "no json value")));
                return null;
            }

            info = new AdInfo();

            info.eClickActionType = ACTION_TYPE.fromInteger(getJSONInt(tmpjson, "cat", 0));
            info.strClickActionURL = getJSONString(tmpjson, "cu", "");

            // "wa" holds Base64-encoded JSON whose "entries" array lists package name ("pn") and
            // deep link ("uri") pairs; a missing or empty "wa" leaves wa.entries empty.
            String strWakeUp = getJSONString(tmpjson, "wa", "");
            if (!TextUtils.isEmpty(strWakeUp)) {
                // Decoding uses the platform default charset; invalid Base64 or JSON throws and
                // discards the whole ad.
                strWakeUp = new String(Base64.decode(strWakeUp, Base64.DEFAULT));

                JSONObject jsonObjTWake = new JSONObject(strWakeUp);
                if (jsonObjTWake.has("entries")) {
                    JSONArray jsonArrTEntries = jsonObjTWake.getJSONArray("entries");
                    for (int i = 0; i < jsonArrTEntries.length(); i++) {
                        JSONObject jsonObjTEntrie = jsonArrTEntries.getJSONObject(i);
                        WakeupEntrie entrie = new WakeupEntrie();
                        entrie.strPackageName = getJSONString(jsonObjTEntrie, "pn", "");
                        entrie.strUri = getJSONString(jsonObjTEntrie, "uri", "");
                        info.wa.entries.add(entrie);
                    }
                }
            }

            if (tmpjson.has("mcs")) {
                JSONArray jsonArr = tmpjson.getJSONArray("mcs");
                int nMCSCount = jsonArr.length();
                for (int i = 0; i < nMCSCount; i++) {
                    MCS mcs = new MCS();
                    JSONObject jsonObj = jsonArr.getJSONObject(i);

                    mcs.strUrl = getJSONString(jsonObj, "u", "");
                    // Images without a URL are skipped, so imgs can be shorter than the "mcs"
                    // array and its positions don't match the JSON indices.
                    if (TextUtils.isEmpty(mcs.strUrl))
                        continue;

                    mcs.nIdx = getJSONInt(jsonObj, "i", 0);
                    mcs.strName = getJSONString(jsonObj, "n", "image");
                    mcs.nWidth = getJSONInt(jsonObj, "w", 0);
                    mcs.nHeight = getJSONInt(jsonObj, "h", 0);
                    info.imgs.add(mcs);
                }
            }

            if (tmpjson.has("tcs")) {
                JSONArray jsonArr = tmpjson.getJSONArray("tcs");
                int tcsCount = jsonArr.length();
                // Unlike images, text entries are kept even when "t" is empty, defaulting to an
                // empty string.
                if (tcsCount > 0) { //返回文字介绍
                    for (int i = 0; i < tcsCount; i++) {
                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                        TCS tcs = new TCS();
                        tcs.nIdx = getJSONInt(jsonObj, "i", 0);
                        tcs.strName = getJSONString(jsonObj, "n", "image");
                        tcs.strContent = getJSONString(jsonObj, "t", "");
                        info.texts.add(tcs);
                    }
                }
            }

            // 从extck节点中获得曝光跟踪url列表
            if (tmpjson.has("extck")) {
                JSONArray jsonArr = tmpjson.getJSONArray("extck");
                int nCount = jsonArr.length();
                for (int i = 0; i < nCount; i++) {
                    info.listExposureTrackerUrl.add(jsonArr.getString(i));
                }
            }

            // 从ctck节点中获得点击跟踪url列表
            if (tmpjson.has("ctck")) {
                JSONArray jsonArr = tmpjson.getJSONArray("ctck");
                int nCount = jsonArr.length();
                for (int i = 0; i < nCount; i++) {
                    info.listClickTrackerUrl.add(jsonArr.getString(i));
                }
            }
        } catch (Exception e) {
            Log.e("Sample", "Prase info error: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return info;
    }

    // 跟踪曝光检测地址
    public static void exposureTrack(final AdInfo info) {
        if (info == null) {
            return;
        }

        // Set only after a round where every request succeeded, so a partly failed round is
        // repeated in full on the next call.
        if (info.alreadyExposureTrack) {
            Log.e("Sample", "Already exposure track.");
            return;
        }

        final int count = info.listExposureTrackerUrl.size();
        if (count == 0) {
            return;
        }

        final AtomicInteger aFailed = new AtomicInteger();
        // Example: with 3 URLs and one failure, aRequesting falls 3, 2, 1, 0, the final callback
        // logs "2/3", and alreadyExposureTrack stays false.
        final AtomicInteger aRequesting = new AtomicInteger(count);

        for (String url : info.listExposureTrackerUrl) {
            // The 1 second read timeout, plus the fixed 1 second connect timeout in asyncHttp,
            // keeps slow trackers from holding pool threads.
            asyncHttp(url, new AsyncHttpCB() {
                @Override
                public void fail() {
                    aFailed.incrementAndGet();
                    if (aRequesting.decrementAndGet() == 0) {
                        Log.e("Sample", String.format("Exposure-Track request success %d/%d.", (count - aFailed.get()), count));
                        if (aFailed.get() == 0) {
                            info.alreadyExposureTrack = true;
                        }
                    }
                }

                @Override
                public void success(URLConnection urlConnection) {
                    if (aRequesting.decrementAndGet() == 0) {
                        Log.e("Sample", String.format("Exposure-Track request success %d/%d.", (count - aFailed.get()), count));
                        if (aFailed.get() == 0) {
                            info.alreadyExposureTrack = true;
                        }
                    }
                }
            }, 1000);
        }
    }

    // 跟踪点击监测地址
    public static void clickTrack(final AdInfo info) {
        if (info == null) {
            return;
        }

        if (info.alreadyClickTrack) {
            Log.e("Sample", "Already click track.");
            return;
        }

        final int count = info.listClickTrackerUrl.size();
        if (count == 0) {
            return;
        }

        final AtomicInteger aFailed = new AtomicInteger();
        final AtomicInteger aRequesting = new AtomicInteger(count);

        for (String url : info.listClickTrackerUrl) {
            HelloAdxUtil.asyncHttp(url, new AsyncHttpCB() {
                @Override
                public void fail() {
                    aFailed.incrementAndGet();
                    if (aRequesting.decrementAndGet() == 0) {
                        Log.e("Sample", String.format("Click-Track request success %d/%d.", (count - aFailed.get()), count));
                        if (aFailed.get() == 0) {
                            info.alreadyClickTrack = true;
                        }
                    }
                }

                @Override
                public void success(URLConnection urlConnection) {
                    if (aRequesting.decrementAndGet() == 0) {
                        Log.e("Sample", String.format("Click-Track request success %d/%d.", (count - aFailed.get()), count));
                        if (aFailed.get() == 0) {
                            info.alreadyClickTrack = true;
                        }
                    }
                }
            }, 1000);
        }
    }

    // 唤醒app， 唤醒成功返回true，反之返回false
    public static boolean wakeUpApp(Activity activity, String packageName, String strUri) {
        // Without a URI there is nothing to launch, so the package check is skipped too.
        if (TextUtils.isEmpty(strUri)) {
            return false;
        }

        // An empty package name skips the check and launches the URI directly; only
        // NameNotFoundException rejects, other exceptions fall through to the launch attempt.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager packMan = AppMain.getInstance().getPackageManager();
                packMan.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            } catch (Exception e) {
            }
        }

        // No action is set, so resolution relies on the URI data alone; true means startActivity
        // didn't throw.
        Intent intent = new Intent();
        intent.setData(Uri.parse(strUri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * strAppApkLocalPath is used only for the DOWNLOAD action, as the destination of the APK.
     */
    public static void clickAD(Activity activity, AdInfo info, String strAppApkLocalPath) {
        if (info == null) {
            return;
        }

        // 搜集adx端的唤醒配置尝试唤醒app
        boolean bWakeUped = false;
        // The first entry that launches stops the loop; if any launches, the click action below is
        // skipped.
        for (int i = 0; i < info.wa.entries.size(); i++) {
            HelloAdxUtil.WakeupEntrie entrie = info.wa.entries.get(i);
            if (wakeUpApp(activity, entrie.strPackageName, entrie.strUri)) {
                bWakeUped = true;
                break;
            }
        }

        if (bWakeUped || TextUtils.isEmpty(info.strClickActionURL)) {
            return;
        }

        switch (info.eClickActionType) {
            case OPEN_EX_BROWSER:
                // 启动外部浏览器
                openBrowser(activity, info.strClickActionURL);
                break;
            case OPEN_INNER_BROWSER:
                // 启动内部浏览器
                openInnerBrowser(activity, info.strClickActionURL);
                break;
            case DOWNLOAD:
                downloadFile(AppMain.getInstance(), strAppApkLocalPath, info.strClickActionURL);
                break;
            default:
                break;
        }
    }

    /**
     * Synchronous: connects and decodes on the calling thread, so it must not be called from the
     * main thread. Returns null on any network error or when BitmapFactory can't decode the body.
     */
    public static Bitmap getUrlImage(String imgPath) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(imgPath).openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);
            connection.setUseCaches(true);
            connection.connect();

            // 获得图片的流
            inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Both methods are called on the AsyncTask worker thread, not the UI thread, and exactly one
     * of them runs per request.
     */
    public interface AsyncHttpCB {
        void fail();

        void success(URLConnection urlConnection);
    }

    /**
     * nTimeout sets only the read timeout; the connect timeout is fixed at 1 second.
     */
    public static void asyncHttp(final String url, final AsyncHttpCB cb, final int nTimeout/*ms*/) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    URL _url = new URL(url);
                    URLConnection urlConnection = _url.openConnection();
                    urlConnection.setConnectTimeout(1000);
                    urlConnection.setReadTimeout(nTimeout);
                    int nRetCode = -1;

                    // HttpsURLConnection extends HttpURLConnection, so both branches issue the
                    // same GET; a URL of any other scheme fails the cast and is reported through
                    // fail().
                    if (url.startsWith("https")) {
                        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
                        httpsURLConnection.setRequestMethod("GET");
                        urlConnection.connect();
                        nRetCode = httpsURLConnection.getResponseCode();

                    } else {
                        HttpURLConnection httpConn = (HttpURLConnection) urlConnection;
                        httpConn.setRequestMethod("GET");
                        urlConnection.connect();
                        nRetCode = httpConn.getResponseCode();
                    }

                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, calls fail(). The connection is passed still open so success() can
                    // read its body.
                    if (nRetCode == 200) {
                        cb.success(urlConnection);
                    } else {
                        cb.fail();
                    }
                } catch (Throwable t) {
                    cb.fail();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
