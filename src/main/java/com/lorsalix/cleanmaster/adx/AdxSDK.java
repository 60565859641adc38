/*
 * Holds settings for one ad source and builds the strings used for its statistics events. Enums
 * that implement NameObj supply the name segments that getStatKey joins after a fixed prefix. The
 * duration helpers turn a start and end time in milliseconds into a bucket label. That label
 * either becomes a segment (AdxDuration) or is appended to an error message. getUmengVMap packs
 * key/value pairs into a sorted map of event parameters. Every member is static, and the only
 * state is the mutable public fields.
 */
package com.lorsalix.cleanmaster.adx;

import android.util.Log;
import android.util.Pair;

import com.lorsalix.cleanmaster.Engine.Cmn;

import java.util.Map;
import java.util.TreeMap;

public class AdxSDK {
    public static String TAG = "HelloadxSDK";
    public static String APP_KEY = "YOUR_ADX_APP_KEY";

    public static String ADID_OPEN = "YOUR_ADX_OPEN_AD_ID";
    public static String ADID_BANNER = "YOUR_ADX_BANNER_AD_ID";

    /**
     * One second, in milliseconds.
     */
    public static long time_out_mills = 1 * 1000;
    public static int weight = 1;

    public static int max_invalid_times = 2;


    /*************************************《各种enumtype》***************************/

    public interface NameObj {
        String getName();
    }

    public static String AdLoadExtraErrMsgPrefix = "_LoadTime_";
    public static String AdShowExtraErrMsgPrefix = "_ShowTime_";
    public static String AdShowExtraErrMsgLoadPrefix = "_LoadTime_";

    public enum AdxStatType implements NameObj {
        Fail("Fail"), Crash("Crash"), Invalid("Invalid"),
        Success("Success"),
        /**
         * Both constants share the name "LoadAd", so they yield identical stat keys; ShowAdAct and
         * ShowAdDur behave the same way with "ShowAd".
         */
        LoadAdAct("LoadAd"), LoadAdDur("LoadAd"),
        Show("Show"),
        OnLoaded("OnLoaded"), OnShow("OnShow"),
        OnClick("OnClick"), OnAction("OnAction"), OnClose("OnClose"),
        OnLoadError("OnAdLoadError"),
        OnShowError("OnAdShowError"),
        ShowAdAct("ShowAd"),
        ShowAdDur("ShowAd");

        public String name;

        AdxStatType(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }


    public enum AdxResult implements NameObj {
        OK("OK"), Fail("Fail");

        public String name;

        AdxResult(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }


    public enum AdxLoadPlat implements NameObj {
        Native("Native"), NotNative("NotNative");

        public String name;

        AdxLoadPlat(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }


    public enum AdxDuration implements NameObj {
        Duration500("Duration_500"), Duration1000("Duration_1000"), Duration2000("Duration_2000"),
        Duration3000("Duration_3000"), Duration3000More("Duration_3000+");

        public String name;

        AdxDuration(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Times are in milliseconds, with bucket edges at 20,000, 30,000 and 40,000. For example, a
     * delta of 25,000 gives "30". A negative delta falls into "20".
     */
    public static String getAdDurInPlainMin(long startTime, long endTime){
        long delta= endTime - startTime;
        if(delta<=20*1000){
            return "20";
        }
        else if(delta<=30*1000){
            return "30";
        }
        else if(delta<=40*1000){
            return "40";
        } else{
            return "40+";
        }
    }

    /**
     * Each edge is inclusive, so 1,200 ms gives "1500" and exactly 500 ms gives "500".
     */
    public static String getAdErrDurInPlainMills(long startTime, long endTime){
        long delta= endTime - startTime;
        if(delta<=500){
            return "500";
        }
        else if(delta<=1000){
            return "1000";
        }
        else if(delta<=1500){
            return "1500";
        }
        else if(delta<=2000){
            return "2000";
        }
        else if(delta<=3000){
            return "3000";
        }else{
            return "3000+";
        }
    }


    public static String getAdLoadExtraErrMsg(long startTime, long endTime){
        return AdLoadExtraErrMsgPrefix + getAdErrDurInPlainMills(startTime, endTime);
    }

    /**
     * For example, a 700 ms show after a 25,000 ms load gives "_ShowTime_1000_LoadTime_30".
     */
    public static String getAdShowExtraErrMsg(long startTime, long endTime, long loadStartTime, long loadEndTime){
        return AdShowExtraErrMsgPrefix + getAdErrDurInPlainMills(startTime, endTime)
                +AdShowExtraErrMsgLoadPrefix + getAdDurInPlainMin(loadStartTime, loadEndTime);
    }
    /**
     * Unlike the error buckets, there is no 1,500 ms step here, so 1,500 ms maps to Duration2000.
     */
    public static AdxDuration getAdSucDur(long startTime, long endTime) {
        long delta= endTime - startTime;
        if(delta<=500){
            return AdxDuration.Duration500;
        }
        else if(delta<=1000){
            return AdxDuration.Duration1000;
        }
        else if(delta<=2000){
            return AdxDuration.Duration2000;
        }
        else if(delta<=3000){
            return AdxDuration.Duration3000;
        }else{
            return AdxDuration.Duration3000More;
        }
    }


    public enum AdxUmengKey implements NameObj {
        Model("Model"),
        VersionCode("VersionCode"),
        ADID("ADID"),
        ErrCode("ErrCode"), ErrMsg("ErrMsg");


        public String name;

        AdxUmengKey(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public static String getStatKey(AdxStatType statType, String[] optionStrs, NameObj... objs) {
        StringBuilder str = new StringBuilder();
        str.append("HelloAdx.SDK");
        str.append(".");
        str.append(statType.getName());
        // A dot is added only when the builder does not already end with one. For example,
        // getStatKey(LoadAdDur, new String[]{"x"}, AdxResult.OK) gives "HelloAdx.SDK.LoadAd.OK.x".
        // Null arrays are skipped, and enum segments always come before option strings.
        if (objs != null) {
            for (NameObj val : objs) {
                if (!str.toString().endsWith(".")) {
                    str.append(".");
                }
                str.append(val.getName());
            }
        }
        if (optionStrs != null) {
            for (String val : optionStrs) {
                if (!str.toString().endsWith(".")) {
                    str.append(".");
                }
                str.append(val);
            }
        }
        if(Cmn.isAdDebugLog){
            Log.e("TAG", "getStatKey() = " + str.toString());
        }

        return str.toString();
    }


    public static Map<String, String> getUmengVMap(Pair<String, String>... entrys) {
        // TreeMap keeps the keys sorted. When two pairs share a key, the later pair's value wins.
        TreeMap<String, String> map = new TreeMap<>();
        for (Pair<String, String> p : entrys) {
            map.put(p.first, p.second);
        }
        return map;
    }
}
