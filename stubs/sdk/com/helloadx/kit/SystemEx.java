// Stand-in for the HelloAdx ad SDK's system helpers (the HelloAdx ad service can't be had here).
package com.helloadx.kit;

import android.content.Context;

import java.io.File;

public class SystemEx {
    /** The SDK's own folder under the app's files, without a trailing "/". */
    public static String userdir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "helloadx");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
