/*
 * Shared constants, mutable app-wide switches and static helpers used across the engine. They
 * cover storage paths derived once from external storage at class load, byte-size formatting, path
 * and regular-expression rule helpers, length-prefixed UTF-8 stream I/O, package and thumbnail
 * helpers, and plain HTTP access to a configurable server. Server traffic goes through
 * openServerConnection, which builds each URL from getServerUrl plus a relative key, and then
 * through copyStream. copyStream moves 64 KiB chunks, reports progress and stops after the next
 * chunk once the thread is interrupted. getServerUrl reads the Setting singleton only after it
 * reports itself initialized, and appCheckAndUpdateAsync chains the download helpers on a
 * background thread, ending in an in-app broadcast.
 */
package com.lorsalix.cleanmaster.Engine;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.lorsalix.cleanmaster.Engine.Extern.ThreadEx;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Common constants, paths and helpers. The static fields are first read in the AppMain
 * constructor, before the app has a Context, so the paths come from Environment alone.
 */
public class Cmn
{
    /**
     * Log tag for the catch blocks here that log a stack trace and carry on instead of rethrowing.
     */
    private static final String TAG_EXCEPTION = "CleanMaster.Exception";

    //region 版本与模式
    public static final int         VERSION             = 1;        // the manifest's versionCode
    public static final boolean     RELEASE_VERSION     = true;

    /**
     * Plain mutable statics with no locking; nothing in this class reads or writes them, so their
     * values are set and consumed elsewhere.
     */
    public static boolean           DEBUG_MODE          = false;
    public static boolean           NEWFEATURE_MODE     = false;
    public static boolean           DEVELOP_MODE        = false;
    public static int               DISTRIBUTE_CHANNEL  = -1;       // -1: not known yet
    //endregion

    //region 广告
    public static long              AD_min_interval_screen      = 5 * 60000;
    /**
     * Both intervals are milliseconds: 5 * 60000 above is 300000 ms, five minutes between screen
     * ads, and 2 * 60000 here is 120000 ms between banners.
     */
    public static long              AD_min_interval_banner      = 2 * 60000;
    /**
     * Ad seat counts start at zero and are mutable like the flags above.
     */
    public static int               AD_APP_SEAT_SCREEN_COUNT    = 0;
    public static int               AD_APP_SEAT_BANNER_COUNT    = 0;
    public static boolean           isAdOpenNative              = true;
    public static boolean           isAdDebugLog                = false;
    //endregion

    //region 路径 (every *_PATH ends with "/", every *_NAME is an absolute file path)
    public static final String      SDCARD_PATH         = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    /**
     * Cached so getPathDepth can compare and strip the root prefix without recomputing its length.
     */
    public static final int         SDCARD_PATH_LEN     = SDCARD_PATH.length();
    /**
     * All paths below are concatenated from SDCARD_PATH once at class initialization, so a
     * different storage root seen later does not move them.
     */
    public static final String      APP_PATH            = SDCARD_PATH + "LorsalixCleaner/";
    public static final String      CRASHDUMP_PATH      = APP_PATH + "crashdump/";
    public static final String      LOG_PATH            = APP_PATH + "log/";
    public static final String      DOWNLOAD_PATH       = APP_PATH + "download/";
    public static final String      THUMBDB_NAME        = APP_PATH + "thumb.db";
    public static final String      STATDB_NAME         = APP_PATH + "stat.db";
    public static final String      SUPPORTDB_NAME      = APP_PATH + "support.db";
    public static final String      SUPPORTBINARY_NAME  = APP_PATH + "support.bin";
    public static final String      TOOLCRYPTFILE_NAME  = APP_PATH + "tool.crypt";
    /**
     * Private: only loadDeviceID and saveDeviceID touch this file.
     */
    private static final String     DEVICEID_NAME       = APP_PATH + "deviceid";
    //endregion

    /** Sorts right after every "REGEXP:" key (';' follows ':'), so it bounds the regex keys. */
    public static final String      REGEXP_PERFIX_LAST  = "REGEXP;";
    /**
     * isUrlMatchByRegExp strips this prefix; in a sorted key set the range from this value up to
     * REGEXP_PERFIX_LAST holds exactly the keys that start with it.
     */
    private static final String     REGEXP_PERFIX       = "REGEXP:";

    //region 服务器
    private static final String     DEFAULT_SERVER_URL  = "http://localhost:48010/";
    /**
     * Keys are relative and appended directly to the server base URL, which therefore has to end
     * with '/'.
     */
    private static final String     UPDATE_INFO_KEY     = "version/android/update.json";
    private static final String     AD_CONFIG_KEY       = "version/android/adconfig.json";
    /**
     * Used as both connect and read timeout; the read timeout limits each blocking read, not the
     * whole transfer, so a long but steady download is not cut off at 20 seconds.
     */
    private static final int        NET_TIMEOUT         = 20000;
    //endregion

    private static final String[]   STORAGE_UNITS       = { "B", "KB", "MB", "GB", "TB" };
    /**
     * 3 * 1024 * 1024 is 3145728 bytes; translateSizeToPhotoCount divides by it.
     */
    private static final long       PHOTO_SIZE          = 3L * 1024 * 1024;     // one photo
    /**
     * 10485760 bytes, the divisor of translateSizeToVideoMinutes.
     */
    private static final long       VIDEO_MINUTE_SIZE   = 10L * 1024 * 1024;    // one minute of video
    /**
     * Edge in pixels of the square bitmap getThumbnail returns, and the target for its sample
     * size.
     */
    private static final int        THUMBNAIL_SIZE      = 128;

    /**
     * getGarbageTypeString maps each constant to a display string; NOTGARBAGE has no case of its
     * own and takes the default.
     */
    public enum GARBAGE_TYPE
    {
        NOTGARBAGE, AD, CACHE, INSTALLED_APK, NOTINSTALLED_APK, UNINSTALL_REMAIN,
        PICTURE, PICTURE_PHOTO, PICTURE_SCREENSHOT, VIDEO, MUSIC, GIF, COMPRESSED, DOCUMENT,
        BIGFILE, APPCACHE, THUMBNAIL
    }

    public enum PICTURE_TYPE
    {
        NOTPICTURE, UNKNOWN, PHOTO, SCREENSHOT
    }

    public enum METHOD
    {
        SCAN, CLEAN
    }

    /**
     * Filled only by getApkInfo from a package archive on disk.
     */
    public static class ApkInfo
    {
        public String   strPackageName;     // lower case, like the installed app keys
        public String   strShowName;
        public Drawable icon;
    }

    /** Progress of a server transfer; lTotal is -1 when the size is not known. */
    public interface TransferCallBack
    {
        /**
         * Called on whichever thread runs the transfer, after each chunk is written, with lDone
         * the running byte total.
         */
        void onProgress(long lDone, long lTotal);
    }

    public static String getStackTrace(Throwable e)
    {
        // Renders the whole trace, causes included, as text for the log lines in this class.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    //region 存储大小
    private static int getStorageUnitIndex(long lSize)
    {
        int nIndex = 0;
        double dSize = lSize;
        // Divides by 1024 until the value drops below 1024 or the largest unit is reached: 1536
        // gives 1.5 after one step, index 1 (KB), while 5 TB stays at index 4 and larger values
        // stay in TB. A negative size never enters the loop and counts as bytes.
        while (dSize >= 1024 && nIndex < STORAGE_UNITS.length - 1)
        {
            dSize /= 1024;
            nIndex++;
        }
        return nIndex;
    }

    public static String getStorageSize(long lSize, boolean bIncludeUnit)
    {
        // Keeps the ".0" tail, so 1048576 gives "1.0 MB".
        return getStorageSize(lSize, bIncludeUnit, false);
    }

    /**
     * "12.3 MB" with the unit, "12.3" without it; always a '.' decimal point, so Float.parseFloat
     * reads it. bClipInvalidPrecision drops a ".0" tail ("12.0" becomes "12").
     */
    public static String getStorageSize(long lSize, boolean bIncludeUnit, boolean bClipInvalidPrecision)
    {
        int nIndex = getStorageUnitIndex(lSize);
        String strSize;
        // Bytes are printed as an integer with no decimals, e.g. 1023 gives "1023"; larger values
        // get one decimal, e.g. 1536 / 1024 gives "1.5".
        if (nIndex == 0)
            strSize = String.valueOf(lSize);
        else
            strSize = String.format(Locale.US, "%.1f", lSize / Math.pow(1024, nIndex));

        // Only the exact ".0" tail is cut: 1048576 bytes formats as "1.0" and becomes "1", while
        // "1.5" stays.
        if (bClipInvalidPrecision && strSize.endsWith(".0"))
            strSize = strSize.substring(0, strSize.length() - 2);

        // The unit comes from the same index as the number, so value and unit always agree, as in
        // "1.5 KB".
        return bIncludeUnit ? strSize + " " + STORAGE_UNITS[nIndex] : strSize;
    }

    public static String getStorageUnit(long lSize)
    {
        // Uses the same thresholds as getStorageSize, so getStorageSize(l, false) with this unit
        // matches getStorageSize(l, true).
        return STORAGE_UNITS[getStorageUnitIndex(lSize)];
    }

    public static long translateSizeToPhotoCount(long lSize)
    {
        // Integer division truncates: 10 MiB (10485760 bytes) gives 3 photos, and anything under 3
        // MiB gives 0.
        return lSize / PHOTO_SIZE;
    }

    public static long translateSizeToVideoMinutes(long lSize)
    {
        // Truncates too: 25 MiB gives 2 minutes.
        return lSize / VIDEO_MINUTE_SIZE;
    }

    public static long getSDAllSize()
    {
        // Total size of the file system holding SDCARD_PATH, not the free space.
        return new StatFs(SDCARD_PATH).getTotalBytes();
    }
    //endregion

    public static String getGarbageTypeString(Context ctx, GARBAGE_TYPE type)
    {
        int nId;
        switch (type)
        {
            case AD:                    nId = R.string.Cmn_GarbageType_AD;                  break;
            case CACHE:                 nId = R.string.Cmn_GarbageType_CACHE;               break;
            case INSTALLED_APK:         nId = R.string.Cmn_GarbageType_INSTALLED_APK;       break;
            case NOTINSTALLED_APK:      nId = R.string.Cmn_GarbageType_NOTINSTALLED_APK;    break;
            case UNINSTALL_REMAIN:      nId = R.string.Cmn_GarbageType_UNINSTALL_REMAIN;    break;
            case PICTURE:               nId = R.string.Cmn_GarbageType_PICTURE;             break;
            case PICTURE_PHOTO:         nId = R.string.Cmn_GarbageType_PICTURE_PHOTO;       break;
            case PICTURE_SCREENSHOT:    nId = R.string.Cmn_GarbageType_PICTURE_SCREENSHOT;  break;
            case VIDEO:                 nId = R.string.Cmn_GarbageType_VIDEO;               break;
            case MUSIC:                 nId = R.string.Cmn_GarbageType_MUSIC;               break;
            case GIF:                   nId = R.string.Cmn_GarbageType_GIF;                 break;
            case COMPRESSED:            nId = R.string.Cmn_GarbageType_COMPRESSED;          break;
            case DOCUMENT:              nId = R.string.Cmn_GarbageType_DOCUMENT;            break;
            case BIGFILE:               nId = R.string.Cmn_GarbageType_BIGFILE;             break;
            case APPCACHE:              nId = R.string.Cmn_GarbageType_APPCACHE;            break;
            case THUMBNAIL:             nId = R.string.Cmn_GarbageType_THUMBNAIL;           break;
            // Any constant without its own case, NOTGARBAGE included, lands here.
            default:                    nId = R.string.Cmn_GarbageType_NOTGARBAGE;          break;
        }
        // Resolved through ctx's resources, so the text follows that context's locale.
        return ctx.getResources().getString(nId);
    }

    //region 路径与规则
    /** Extension in lower case without the dot; "" when the file name has none. */
    public static String getFileExt(String strPath)
    {
        // Only the part after the last '/' is examined, so a dot in a directory name is ignored:
        // "dir.v2/README" gives "", "photo.JPG" gives "jpg", ".nomedia" gives "nomedia" and "a."
        // gives "".
        String strName = strPath.substring(strPath.lastIndexOf('/') + 1);
        int nPos = strName.lastIndexOf('.');
        if (nPos == -1)
            return "";
        return strName.substring(nPos + 1).toLowerCase();
    }

    /**
     * Depth below SDCARD_PATH: the number of '/' after the root, for an absolute path as well as
     * for one relative to the root ("a/b/" and SDCARD_PATH + "a/b/" are both 2).
     */
    public static int getPathDepth(String strPath)
    {
        // The root prefix is compared ignoring case and removed; a path outside the root keeps its
        // leading '/', so "/data/x" counts 2.
        if (strPath.regionMatches(true, 0, SDCARD_PATH, 0, SDCARD_PATH_LEN))
            strPath = strPath.substring(SDCARD_PATH_LEN);

        int nDepth = 0;
        // A trailing '/' counts as a level: "a/b" gives 1 and "a/b/" gives 2.
        for (int i = 0; i < strPath.length(); i++)
        {
            if (strPath.charAt(i) == '/')
                nDepth++;
        }
        return nDepth;
    }

    /**
     * The literal directory part of a (possibly regular expression) path relative to the root, in
     * lower case and ending with "/": the text before the first pattern character, cut back to its
     * last "/". "" when no whole directory is literal.
     */
    public static String toExtractPath(String strPath)
    {
        // A leading '^' anchor is dropped first, otherwise the scan below would stop at position
        // 0.
        if (strPath.startsWith("^"))
            strPath = strPath.substring(1);

        int nEnd = 0;
        // Advances to the first regex metacharacter; '.' counts as one, so an escaped or plain dot
        // ends the literal part.
        while (nEnd < strPath.length() && "\\^$.|?*+()[]{}".indexOf(strPath.charAt(nEnd)) == -1)
            nEnd++;

        // Cuts back to the last '/' before the stop. "^Android/data/com\.app/cache/.*" stops at
        // the backslash and yields "android/data/", and a fully literal "Music/logs" yields
        // "music/". A pattern starting with a metacharacter has nEnd 0, lastIndexOf returns -1 and
        // the result is "".
        return strPath.substring(0, strPath.lastIndexOf('/', nEnd - 1) + 1).toLowerCase();
    }

    /** strKey carries the "REGEXP:" prefix; the pattern must match from the start of strPath. */
    public static boolean isUrlMatchByRegExp(String strPath, String strKey)
    {
        // The prefix is optional; a bare pattern is used as it is.
        if (strKey.startsWith(REGEXP_PERFIX))
            strKey = strKey.substring(REGEXP_PERFIX.length());

        try
        {
            // lookingAt anchors only at the start, so a pattern for a directory also matches every
            // path below it. Matching is case-sensitive unless the pattern sets its own flags, and
            // the pattern is compiled again on every call.
            return Pattern.compile(strKey).matcher(strPath).lookingAt();
        }
        catch (PatternSyntaxException e)
        {
            // An invalid pattern is logged and treated as no match rather than thrown.
            Log.e(TAG_EXCEPTION, getStackTrace(e));
            return false;
        }
    }

    /** Comma separated integers, e.g. "3,17,42"; empty items are skipped. */
    public static void fillIntegerList(String strList, List<Integer> list)
    {
        // Items are trimmed and blanks skipped, so " 3, ,17 " appends 3 and 17. A non-numeric item
        // throws NumberFormatException after earlier items were already appended, and the list is
        // never cleared first.
        for (String strItem : strList.split(","))
        {
            strItem = strItem.trim();
            if (!strItem.isEmpty())
                list.add(Integer.parseInt(strItem));
        }
    }
    //endregion

    //region 流与文件
    /** A length (int, bytes) followed by the UTF-8 bytes. */
    public static void streamWriteStringUtf8(DataOutputStream dos, String str) throws IOException
    {
        // The length prefix counts bytes, not chars ("é" writes 2), and writeInt stores it as four
        // big-endian bytes; streamReadStringUtf8 reads this exact layout back.
        byte[] data = str.getBytes("UTF-8");
        dos.writeInt(data.length);
        dos.write(data);
    }

    public static String streamReadStringUtf8(DataInputStream dis) throws IOException
    {
        // Allocates the length read from the stream, then readFully throws EOFException if fewer
        // bytes follow.
        byte[] data = new byte[dis.readInt()];
        dis.readFully(data);
        return new String(data, "UTF-8");
    }

    public static void saveStringToFile(String strPath, String strText)
    {
        FileOutputStream fos = null;
        try
        {
            // Overwrites any existing file, and the parent directory must already exist. Failures
            // are only logged, so the caller cannot tell whether the text was written.
            fos = new FileOutputStream(strPath);
            fos.write(strText.getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            Log.e(TAG_EXCEPTION, getStackTrace(e));
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG_EXCEPTION, getStackTrace(e));
                }
            }
        }
    }

    private static void copyStream(InputStream is, OutputStream os, long lTotal, TransferCallBack cb)
            throws IOException, InterruptedException
    {
        // Copies in 64 KiB chunks and leaves both streams open; closing them is the caller's job.
        byte[] buffer = new byte[64 * 1024];
        long lDone = 0;
        int nRead;
        while ((nRead = is.read(buffer)) != -1)
        {
            // Thread.interrupted clears the flag as it reads it; a read already blocked is not cut
            // short, so cancellation takes effect after the next chunk arrives.
            if (Thread.interrupted())
                throw new InterruptedException("Transfer interrupted");
            os.write(buffer, 0, nRead);
            lDone += nRead;
            if (cb != null)
                cb.onProgress(lDone, lTotal);
        }
    }

    public static void copyAssetFileToFS(Context ctx, String strAssetName, String strDstPath)
            throws IOException, InterruptedException
    {
        // The nested try blocks close the asset stream even when the destination cannot be opened,
        // and close the destination before the source. An interrupt or failure mid-copy leaves a
        // partial file at strDstPath.
        InputStream is = ctx.getAssets().open(strAssetName);
        try
        {
            OutputStream os = new FileOutputStream(strDstPath);
            try
            {
                copyStream(is, os, -1, null);
            }
            finally
            {
                os.close();
            }
        }
        finally
        {
            is.close();
        }
    }

    /** The device id file under APP_PATH; null when there is none yet. */
    public static UUID loadDeviceID() throws IOException
    {
        File file = new File(DEVICEID_NAME);
        if (!file.exists())
            return null;

        // The whole file is read; trim drops a trailing newline, and content that is not a UUID
        // makes fromString throw IllegalArgumentException.
        byte[] data = new byte[(int) file.length()];
        DataInputStream dis = new DataInputStream(new FileInputStream(file));
        try
        {
            dis.readFully(data);
        }
        finally
        {
            dis.close();
        }
        return UUID.fromString(new String(data, "UTF-8").trim());
    }

    public static void saveDeviceID(UUID uuid)
    {
        // Writes the UUID's string form, which loadDeviceID parses back; a write failure is only
        // logged, so a later load can still return null.
        saveStringToFile(DEVICEID_NAME, uuid.toString());
    }

    /** Crypts the tool file in place with Crypt, when the file exists. */
    public static void toolFileCrypt(String strPath, byte[] key)
    {
        if (new File(strPath).exists())
            Crypt.CryptFile(strPath, key);
    }
    //endregion

    //region 系统
    /** true when the process ended within lTimeout ms. */
    public static boolean waitThreadComplete(Process proc, long lTimeout)
    {
        try
        {
            // On timeout the process keeps running; stopping it is up to the caller.
            return proc.waitFor(lTimeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag the catch cleared so callers further up still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** A thumbnail of an image or a video; null when the file is neither. */
    public static Bitmap getThumbnail(Context ctx, String strPath)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // A bounds-only decode reads the header without allocating pixels; a file the image
        // decoder cannot read leaves outWidth and outHeight non-positive.
        BitmapFactory.decodeFile(strPath, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return ThumbnailUtils.createVideoThumbnail(strPath, MediaStore.Images.Thumbnails.MINI_KIND);

        opts.inJustDecodeBounds = false;
        // The sample size comes from the short side: a 4000 x 3000 photo gives 3000 / 128 = 23,
        // which the decoder rounds down to 16, decoding about 250 x 187. Images with a short side
        // under 256 decode at full size.
        opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / THUMBNAIL_SIZE);
        Bitmap bmp = BitmapFactory.decodeFile(strPath, opts);
        if (bmp == null)
            return null;
        // Crops the centre to 128 x 128 and recycles the intermediate bitmap.
        return ThumbnailUtils.extractThumbnail(bmp, THUMBNAIL_SIZE, THUMBNAIL_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static void installApk(Context ctx, String strPath) throws FileNotFoundException
    {
        File file = new File(strPath);
        // Checked here so a missing file surfaces to the caller as FileNotFoundException rather
        // than as an installer error.
        if (!file.exists())
            throw new FileNotFoundException(strPath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Required when ctx is not an Activity, since starting an activity from another context
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** IOException when the file is no readable package. */
    public static ApkInfo getApkInfo(Context ctx, String strPath) throws IOException
    {
        PackageManager pm = ctx.getPackageManager();
        // Returns null when the archive cannot be parsed; that and a missing applicationInfo both
        // become IOException.
        PackageInfo info = pm.getPackageArchiveInfo(strPath, 0);
        if (info == null || info.applicationInfo == null)
            throw new IOException("Can't parse package file " + strPath);

        // Label and icon load from the archive only with its path set.
        info.applicationInfo.sourceDir = strPath;
        info.applicationInfo.publicSourceDir = strPath;

        ApkInfo apkinfo = new ApkInfo();
        apkinfo.strPackageName = info.packageName.toLowerCase();
        apkinfo.strShowName = info.applicationInfo.loadLabel(pm).toString();
        apkinfo.icon = info.applicationInfo.loadIcon(pm);
        return apkinfo;
    }

    public static String getVersionName(Context ctx)
    {
        try
        {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG_EXCEPTION, getStackTrace(e));
            // Empty string when the lookup of this app's own package fails.
            return "";
        }
    }
    //endregion

    //region 服务器 (objects by key under the base URL of setting "ServerUrl")
    private static String getServerUrl()
    {
        // Before Setting.initialize (e.g. the crash dump upload at construction) the default is used.
        Setting setting = Setting.getInstance();
        if (setting == null || !setting.isInitialized())
            return DEFAULT_SERVER_URL;
        // The stored value has to end with '/' because keys are appended to it unchanged.
        return setting.getString("ServerUrl", DEFAULT_SERVER_URL);
    }

    private static HttpURLConnection openServerConnection(String strKey, boolean bNoCache) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + strKey).openConnection();
        conn.setConnectTimeout(NET_TIMEOUT);
        conn.setReadTimeout(NET_TIMEOUT);
        // bNoCache turns off the HTTP cache for this connection.
        conn.setUseCaches(!bNoCache);
        return conn;
    }

    /** GET the object; FileNotFoundException when it is missing (404), IOException on any other failure. */
    private static void downloadToStream(String strKey, boolean bNoCache, OutputStream os, TransferCallBack cb)
            throws IOException, InterruptedException
    {
        HttpURLConnection conn = openServerConnection(strKey, bNoCache);
        try
        {
            // getResponseCode sends the request; 404 is told apart so getGroupNumber can fall back
            // to its default.
            int nCode = conn.getResponseCode();
            if (nCode == HttpURLConnection.HTTP_NOT_FOUND)
                throw new FileNotFoundException(strKey);
            if (nCode != HttpURLConnection.HTTP_OK)
                throw new IOException("GET " + strKey + " failed: HTTP " + nCode);

            InputStream is = conn.getInputStream();
            try
            {
                // getContentLength is -1 when the server sends no length, and that reaches the
                // callback as lTotal.
                copyStream(is, os, conn.getContentLength(), cb);
            }
            finally
            {
                is.close();
            }
        }
        finally
        {
            // Disconnect runs on every path, after the body stream is closed.
            conn.disconnect();
        }
    }

    private static String downloadToString(String strKey, boolean bNoCache, TransferCallBack cb)
            throws IOException, InterruptedException
    {
        // The whole body is buffered in memory, then decoded as UTF-8.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        downloadToStream(strKey, bNoCache, os, cb);
        return os.toString("UTF-8");
    }

    /** PUT the file under the key; success means no exception. */
    public static void uploadFileToUrl(String strKey, boolean bNoCache, String strLocalPath, TransferCallBack cb)
            throws IOException, InterruptedException
    {
        File file = new File(strLocalPath);
        HttpURLConnection conn = openServerConnection(strKey, bNoCache);
        try
        {
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            // Fixed-length streaming sends Content-Length from the file size and streams the body
            // instead of buffering it.
            conn.setFixedLengthStreamingMode(file.length());

            InputStream is = new FileInputStream(file);
            try
            {
                OutputStream os = conn.getOutputStream();
                try
                {
                    copyStream(is, os, file.length(), cb);
                }
                finally
                {
                    os.close();
                }
            }
            finally
            {
                is.close();
            }

            // Read only after the body stream is closed; only 200 counts as success, so any other
            // status, other 2xx codes included, raises IOException.
            int nCode = conn.getResponseCode();
            if (nCode != HttpURLConnection.HTTP_OK)
                throw new IOException("PUT " + strKey + " failed: HTTP " + nCode);
        }
        finally
        {
            conn.disconnect();
        }
    }

    /**
     * The text of the object ("number|key|email" for the feedback key), or strDefault when the
     * object is missing. NetworkErrorException when the server can't be reached.
     */
    public static String getGroupNumber(String strKey, boolean bNoCache, String strDefault, TransferCallBack cb)
            throws NetworkErrorException, IOException, InterruptedException
    {
        try
        {
            // Trims surrounding whitespace, such as a trailing newline in the stored object.
            return downloadToString(strKey, bNoCache, cb).trim();
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so it has to be caught before anything
            // broader; a missing object is a normal outcome here.
            return strDefault;
        }
        catch (SocketException | SocketTimeoutException | UnknownHostException e)
        {
            // Connection-level failures become NetworkErrorException so callers can tell an
            // unreachable server from other IOExceptions, such as an HTTP 500, which propagate
            // unchanged.
            throw new NetworkErrorException(e);
        }
    }

    /** The ad config JSON, or null when there is none or it can't be fetched. */
    public static String adConfigCheck()
    {
        try
        {
            // Always bypasses the cache; any failure, a missing object included, is logged and
            // gives null.
            return downloadToString(AD_CONFIG_KEY, true, null);
        }
        catch (Exception e)
        {
            Log.e(TAG_EXCEPTION, getStackTrace(e));
            return null;
        }
    }

    /**
     * On a background thread: reads the update info {"version", "apk", "log", "forceUpdate"}; when
     * its version is newer than VERSION, downloads the APK into DOWNLOAD_PATH and broadcasts
     * com.lorsalix.cleanmaster.UPDATE_APP_ACTION inside the app.
     */
    public static void appCheckAndUpdateAsync(Context ctx)
    {
        // The application context is kept so the thread holds no reference to an Activity.
        final Context appCtx = ctx.getApplicationContext();
        new ThreadEx("AppCheckAndUpdateThread")
        {
            @Override
            public void run()
            {
                File apkFile = null;
                try
                {
                    // Bad JSON or a missing "version" throws JSONException into the catch below;
                    // with VERSION 1, a published version of 2 starts a download and 1 returns
                    // without doing anything.
                    JSONObject json = new JSONObject(downloadToString(UPDATE_INFO_KEY, true, null));
                    if (json.getInt("version") <= VERSION)
                        return;

                    String strApkKey = json.getString("apk");
                    File dir = new File(DOWNLOAD_PATH);
                    if (!dir.exists() && !dir.mkdirs())
                        throw new IOException("Can't create " + DOWNLOAD_PATH);

                    // The local name is the key's last path segment: "a/b/app.apk" becomes
                    // DOWNLOAD_PATH + "app.apk", replacing any earlier file of that name.
                    apkFile = new File(DOWNLOAD_PATH + strApkKey.substring(strApkKey.lastIndexOf('/') + 1));
                    OutputStream os = new FileOutputStream(apkFile);
                    try
                    {
                        downloadToStream(strApkKey, true, os, null);
                    }
                    finally
                    {
                        os.close();
                    }

                    Intent intent = new Intent("com.lorsalix.cleanmaster.UPDATE_APP_ACTION");
                    // setPackage limits delivery to receivers in this app.
                    intent.setPackage(appCtx.getPackageName());
                    intent.putExtra("apkPath", apkFile.getAbsolutePath());
                    intent.putExtra("apkLog", json.optString("log", ""));
                    intent.putExtra("apkForceUpdate", json.optBoolean("forceUpdate", false));
                    // Sent only after the package has been written completely and its stream
                    // closed.
                    appCtx.sendBroadcast(intent);
                }
                catch (Exception e)
                {
                    // A partial download is removed so that it is never offered for install.
                    if (apkFile != null && apkFile.exists() && !apkFile.delete())
                        Log.e(TAG_EXCEPTION, "Can't delete partial update package");
                    // All failures, network errors included, are only logged; the caller is not
                    // told.
                    Log.e(TAG_EXCEPTION, Cmn.getStackTrace(e));
                }
            }
        }.start();
    }
    //endregion
}
