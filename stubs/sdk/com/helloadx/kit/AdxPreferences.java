// Stand-in for the HelloAdx ad SDK's preferences store (the HelloAdx ad service can't be had here).
package com.helloadx.kit;

import android.content.Context;
import android.content.SharedPreferences;

public class AdxPreferences {
    private final SharedPreferences m_sp;

    private AdxPreferences(Context ctx) {
        m_sp = ctx.getSharedPreferences("helloadx", Context.MODE_PRIVATE);
    }

    public static AdxPreferences getInstance(Context ctx) {
        return new AdxPreferences(ctx);
    }

    public String getString(String key, String def) {
        return m_sp.getString(key, def);
    }

    public void putString(String key, String val) {
        m_sp.edit().putString(key, val).apply();
    }
}
