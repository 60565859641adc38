/*
 * Typed key-value settings stored in a private SharedPreferences file named "setting".
 * Constructing an instance registers it for getInstance. initialize then binds the preferences
 * through AppMain.getInstance, so the AppMain must exist first, and every getter and setter needs
 * initialize to have run. Writes use apply, which updates the in-memory values at once and writes
 * to disk in the background.
 */
package com.lorsalix.cleanmaster;

import android.content.Context;
import android.content.SharedPreferences;

public class Setting
{
    private SharedPreferences m_sp;
    /**
     * Last constructed instance; null before any construction.
     */
    private static Setting s_setting;

    public Setting()
    {
        s_setting = this;
    }

    public boolean getBoolean(String strKey, boolean bDefault)
    {
        return m_sp.getBoolean(strKey, bDefault);
    }

    public float getFloat(String strKey, float fDefault)
    {
        return m_sp.getFloat(strKey, fDefault);
    }

    public static Setting getInstance()
    {
        return s_setting;
    }

    public int getInt(String strKey, int iDefault)
    {
        return m_sp.getInt(strKey, iDefault);
    }

    public long getLong(String strKey, long lDefault)
    {
        return m_sp.getLong(strKey, lDefault);
    }

    public String getString(String strKey, String strDefault)
    {
        return m_sp.getString(strKey, strDefault);
    }

    /**
     * 初始化Setting模块
     */
    public void initialize()
    {
        // Repeated calls keep the first preferences object.
        if(m_sp!=null)
            return;

        m_sp = AppMain.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public boolean isInitialized()
    {
        return m_sp!=null;
    }

    /**
     * 释放Setting模块
     */
    public void release()
    {
        // After release, getters and setters throw NullPointerException until initialize runs
        // again.
        if(m_sp==null)
            return;

        m_sp = null;
    }

    public void setBoolean(String strKey, boolean bValue)
    {
        SharedPreferences.Editor editor = m_sp.edit();
        editor.putBoolean(strKey, bValue);
        editor.apply();
    }

    public void setFloat(String strKey, float fValue)
    {
        SharedPreferences.Editor editor = m_sp.edit();
        editor.putFloat(strKey, fValue);
        editor.apply();
    }

    public void setInt(String strKey, int iValue)
    {
        SharedPreferences.Editor editor = m_sp.edit();
        editor.putInt(strKey, iValue);
        editor.apply();
    }

    public void setLong(String strKey, long lValue)
    {
        SharedPreferences.Editor editor = m_sp.edit();
        editor.putLong(strKey, lValue);
        editor.apply();
    }

    public void setString(String strKey, String strValue)
    {
        SharedPreferences.Editor editor = m_sp.edit();
        editor.putString(strKey, strValue);
        editor.apply();
    }
}
