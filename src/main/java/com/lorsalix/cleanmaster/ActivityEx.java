/*
 * Base activity that logs creation and destruction, reports how long each screen stayed resumed,
 * and relaunches itself when the language setting no longer matches the one it was created with.
 * initLanguage records the resolved language in onCreate, and onWindowFocusChanged compares it
 * with the current setting. onResume stamps a start time, and onPause turns it into a usage span.
 */
package com.lorsalix.cleanmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.lorsalix.cleanmaster.Act.settings.ActSettingLanguage;
import com.lorsalix.cleanmaster.umeng.UmengStat;

import java.util.Locale;

public class ActivityEx extends Activity {

    private static final String	TAG 							= "ActivityEx";

    /**
     * This is the language code this instance was created under. "system" is replaced by the
     * device language, the same way onWindowFocusChanged resolves it, so the two can be compared.
     */
    private String              m_initializedLang               = "system";
    private long                m_lBeginTime                    = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, String.format("%s onCreate()", getClass().getSimpleName()));
        initLanguage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        initLanguage();

    }

    private void initLanguage(){
        m_initializedLang = Setting.getInstance().getString( "Language", "system" );
        if(m_initializedLang.equals("system")){
            m_initializedLang = Locale.getDefault().getLanguage();
        }
        AppMain.getInstance().updateLanguage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, String.format("%s onDestroy()", getClass().getSimpleName()));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent with no action ends this instance and starts a new one of the same class.
        if (intent.getAction() == null) {
            // 如果此条件发生，终止当前Activity，重新开启。
            finish();
            startActivity(new Intent(this, this.getClass()));
        }
    }

    @Override
    protected void onPause() {
        // Strips the package name, so a class a.b.Foo is reported under "UI.UsageTime.Foo".
        String actName = getClass().getName();
        int nameIndex = actName.lastIndexOf('.');
        if( nameIndex != -1 ){
            actName = actName.substring(nameIndex+1);
        }
        long lCurTime = System.currentTimeMillis();
        long lSpan    = lCurTime - m_lBeginTime;
        // Zero or negative spans, for example after the clock moves back, are not reported.
        if( lSpan > 0 ){
            AppMain.getInstance().getStat().ranger( "UI.UsageTime."+actName, lSpan );
        }

        super.onPause();

        if(AppMain.m_isUmengInit) {
            UmengStat.onPageEnd(getClass().getSimpleName());
            UmengStat.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_lBeginTime    = System.currentTimeMillis();
        if(AppMain.m_isUmengInit) {
            UmengStat.onPageStart(getClass().getSimpleName());
            UmengStat.onResume(this);
        }
    }

    /**
     * Runs on both gaining and losing focus. If the chosen language differs from the one recorded
     * at creation, the activity launches itself again with NEW_TASK and CLEAR_TOP.
     * ActSettingLanguage is the exception once its mBIsLanguageChanged is set.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        String selectedLang = Setting.getInstance().getString( "Language", "system" );
        if(selectedLang.equals("system")){
            selectedLang = Locale.getDefault().getLanguage();
        }

        if(!selectedLang.equals(m_initializedLang)){
            if(!(this instanceof ActSettingLanguage && ((ActSettingLanguage)this).mBIsLanguageChanged)){
                Intent intent = new Intent(this, this.getClass());
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                startActivity(intent);
            }
        }
    }
}
