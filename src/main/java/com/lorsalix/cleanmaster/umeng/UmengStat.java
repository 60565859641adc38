/*
 * Thin static facade over MobclickAgent: initUmeng configures the SDK from manifest meta-data and
 * marks the app as initialised, and the other methods pass events and page or activity lifecycle
 * calls straight through.
 */
package com.lorsalix.cleanmaster.umeng;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lorsalix.cleanmaster.AppMain;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * Facade over the Umeng analytics SDK. The app key and channel come from the manifest's
 * meta-data UMENG_APPKEY and UMENG_CHANNEL.
 */
public class UmengStat
{
    public static void initUmeng(Context ctx) throws PackageManager.NameNotFoundException
    {
        // GET_META_DATA is required for metaData to be filled; if the manifest declares no
        // meta-data, metaData is null and the next line throws.
        ApplicationInfo info    = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        String appKey           = info.metaData.getString("UMENG_APPKEY");
        String channel          = info.metaData.getString("UMENG_CHANNEL");
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(ctx, appKey, channel));
        // Set only after startWithConfigure returns, so an exception above leaves the flag
        // unchanged.
        AppMain.m_isUmengInit   = true;
    }

    public static void onEvent(Context ctx, String eventId, Map<String, String> map)
    {
        MobclickAgent.onEvent(ctx, eventId, map);
    }

    public static void onPageStart(String pageName)
    {
        MobclickAgent.onPageStart(pageName);
    }

    public static void onPageEnd(String pageName)
    {
        MobclickAgent.onPageEnd(pageName);
    }

    public static void onResume(Context ctx)
    {
        MobclickAgent.onResume(ctx);
    }

    public static void onPause(Context ctx)
    {
        MobclickAgent.onPause(ctx);
    }
}
