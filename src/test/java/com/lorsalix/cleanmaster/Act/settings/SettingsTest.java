/*
 * Checks the settings screen and its language picker. open builds an activity and drains the main
 * looper, and text reads a label from a row of the settings list. choose walks one language change
 * from end to end: it clicks the language row, builds the picker from the for-result request, and
 * picks a row. It then hands the result back, gives focus, and returns the settings screen the app
 * relaunched, so calls can be chained.
 */
package com.lorsalix.cleanmaster.Act.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent)
    {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // Runs work posted during setup so that the list rows exist before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static String text(Activity a, int row, int id)
    {
        View v = ((ListView) a.findViewById(R.id.listView)).getChildAt(row);
        // An id of 0 selects the screen title indexTxt on the activity instead of a view inside
        // the row.
        return ((TextView) (id == 0 ? a.findViewById(R.id.indexTxt) : v.findViewById(id))).getText().toString();
    }

    /** Opens the language list from the settings row, picks a row, and returns the settings screen relaunched on focus. */
    private ActivityController<ActSettings> choose(ActivityController<ActSettings> settings, int row, String saved)
    {
        ((ListView) settings.get().findViewById(R.id.listView)).getChildAt(1).performClick();
        // The language row starts the picker for a result, and the request's intent is reused to
        // build it.
        ShadowActivity.IntentForResult req = shadowOf(settings.get()).getNextStartedActivityForResult();
        ActSettingLanguage lang = open(ActSettingLanguage.class, req.intent).get();
        ListView list = lang.findViewById(R.id.listView);
        // Three rows, mapped by these tests as 0 to "system", 1 to "en" and 2 to "zh".
        assertEquals(3, list.getChildCount());
        list.getChildAt(row).performClick();
        assertEquals(saved, Setting.getInstance().getString("Language", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(lang).getResultCode());
        assertTrue(lang.isFinishing());
        // The result is handed back to settings by hand; the picker's finish does not deliver it
        // here.
        shadowOf(settings.get()).receiveResult(req.intent, Activity.RESULT_OK, null);
        // Regaining focus is what makes settings restart itself, with exactly NEW_TASK and
        // CLEAR_TOP and no other flags.
        settings.windowFocusChanged(true);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(ActSettings.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
        return open(ActSettings.class, relaunch);
    }

    /** P1: the settings screen as the drawer opens it. */
    @Test
    public void settingsShowsLanguageRow()
    {
        ActSettings s = open(ActSettings.class, new Intent(app, ActSettings.class)).get();
        // With the default English strings, row 0 is the General header and row 1 is the language
        // row, which shows Follow system.
        assertEquals("Settings", text(s, 0, 0));
        assertEquals("General", text(s, 0, R.id.text1));
        assertEquals("Language", text(s, 1, R.id.primaryTxt));
        assertEquals("Follow system", text(s, 1, R.id.subTxt));
        ActSettingLanguage lang = open(ActSettingLanguage.class, new Intent(app, ActSettingLanguage.class)).get();
        ListView list = lang.findViewById(R.id.listView);
        // The icon marks the chosen row: it is visible on row 0, the "system" choice, and gone on
        // row 2.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.icon).getVisibility());
    }

    /** P2: 中文, English, 中文, then "system" on a French device (default strings); each time the open settings screen reloads. */
    @Test
    public void languageChoiceReloadsOpenScreens()
    {
        ActivityController<ActSettings> s = choose(open(ActSettings.class, new Intent(app, ActSettings.class)), 2, "zh");
        assertEquals("设置", text(s.get(), 0, 0));
        assertEquals("通用", text(s.get(), 0, R.id.text1));
        assertEquals("中文", text(s.get(), 1, R.id.subTxt));

        s = choose(s, 1, "en");
        assertEquals("Settings", text(s.get(), 0, 0));
        assertEquals("English", text(s.get(), 1, R.id.subTxt));

        s = choose(s, 2, "zh");
        // A French default with "system" chosen falls back to the default strings, so English
        // shows.
        Locale.setDefault(Locale.FRENCH);
        s = choose(s, 0, "system");
        assertEquals("Language", text(s.get(), 1, R.id.primaryTxt));
        assertEquals("Follow system", text(s.get(), 1, R.id.subTxt));
    }
}
