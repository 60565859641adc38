/*
 * Holds settings for a second ad source, with the same fields as AdxSDK but an invalid-times limit
 * of 20 instead of 2.
 */
package com.lorsalix.cleanmaster.adx;

public class GDTSDK {
    public static String TAG = "GDTSDK";
    public static String APP_KEY = "YOUR_GDT_APP_ID";

    public static String ADID_OPEN = "YOUR_GDT_OPEN_AD_ID";
    public static String ADID_BANNER = "YOUR_GDT_BANNER_AD_ID";

    public static long time_out_mills = 1 * 1000;
    public static int weight = 1;

    public static int max_invalid_times = 20;

}
