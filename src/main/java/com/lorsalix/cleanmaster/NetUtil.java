/*
 * Reports the device's active network as a ConnectivityManager type constant, or -1 when there is
 * none or it is not connected.
 */
package com.lorsalix.cleanmaster;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil
{
    /**
     * -1 without an active connection, otherwise its ConnectivityManager type (TYPE_WIFI,
     * TYPE_MOBILE, ...).
     */
    public static int getNetWorkState(Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as none.
        if (info == null || !info.isConnected())
            return -1;
        return info.getType();
    }
}
