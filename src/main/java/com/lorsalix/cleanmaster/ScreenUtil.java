/*
 * Reads the default display's width and height in pixels through WindowManager and returns them as
 * a two-element array: width at index 0, height at index 1.
 */
package com.lorsalix.cleanmaster;

import android.content.Context;
import android.view.WindowManager;

public class ScreenUtil {

    public static int[] getScreenSize(Context context)
    {
        WindowManager windowManager = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
        int screenW                 = windowManager.getDefaultDisplay().getWidth();
        int screenH                 = windowManager.getDefaultDisplay().getHeight();
        return new int[]{screenW, screenH};
    }
}
