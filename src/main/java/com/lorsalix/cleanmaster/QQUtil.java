/*
 * Opens QQ's join-group screen by starting a view intent built from a fixed URI prefix plus the
 * encoded group key, and reports whether the start succeeded.
 */
package com.lorsalix.cleanmaster;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class QQUtil
{
    private static final String JOIN_GROUP_URI =
            "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";

    /**
     * Opens QQ's join-group page for the group key. false when the key is empty or QQ is not
     * installed.
     */
    public static boolean joinQQGroup(Context ctx, String strKey)
    {
        if (TextUtils.isEmpty(strKey))
            return false;

        // Uri.encode escapes the key so that its characters stay part of the value appended to the
        // prefix.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(JOIN_GROUP_URI + Uri.encode(strKey)));
        // NEW_TASK is needed when ctx is not an activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            ctx.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            Log.e("CleanMaster.Exception", "QQ is not installed");
            return false;
        }
    }
}
