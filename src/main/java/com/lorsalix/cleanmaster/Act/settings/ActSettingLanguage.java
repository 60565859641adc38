/*
 * Lets the user choose the app language from three rows: follow the system, English or Chinese.
 * The adapter marks the row whose code matches the stored Language setting. Tapping a different
 * row stores the new code, sets mBIsLanguageChanged, asks AppMain to apply it and closes with
 * RESULT_OK. Tapping the row already chosen changes nothing and leaves the screen open, and the
 * caption's back button closes without setting a result.
 */
package com.lorsalix.cleanmaster.Act.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;

public class ActSettingLanguage extends ActivityEx {

    /**
     * Defines the row order: a position indexes this array. Each id is also a switch key in the
     * click handler, paired with the stored codes system, en and zh.
     */
    private final int[] LANGUAGE_IDS = {
            R.string.setting_language_system,
            R.string.setting_language_en,
            R.string.setting_language_zh
    };

    /**
     * Set to true just before a changed language is applied and the screen finishes; nothing here
     * resets it.
     */
    public boolean mBIsLanguageChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings_language);

        initCaption();
        findViews();
    }

    private void findViews() {
        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_divider_default)));
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_divider_height));
        listView.setAdapter(new LanguageAdapter());
    }

    private void initCaption() {
        findViewById(R.id.caption).findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.caption).findViewById(R.id.indexTxt)).setText(getResources().getString(R.string.settings_language));
    }

    private class LanguageAdapter extends BaseAdapter {

        /**
         * Built once per adapter from the activity context and reused for every new row.
         */
        LayoutInflater inflater = LayoutInflater.from(ActSettingLanguage.this);

        @Override
        public int getCount() {
            return LANGUAGE_IDS.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the boxed string resource id, not the text.
            return LANGUAGE_IDS[i];
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions, which stay stable because the array is fixed.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            VHolder vh = null;
            View cv = convertView;
            // Holder pattern: a new row caches its two child views in its tag, and a recycled row
            // reuses them instead of looking them up again.
            if (cv == null) {
                cv = inflater.inflate(R.layout.item_language, null);
                vh = new VHolder();
                vh.text = (TextView) cv.findViewById(R.id.text1);
                vh.icon = (ImageView) cv.findViewById(R.id.icon);
                cv.setTag(vh);
            } else {
                vh = (VHolder) cv.getTag();
            }

            vh.text.setText(LANGUAGE_IDS[position]);

            // The stored code defaults to system, and only the row for that code shows its check
            // icon. For example, a stored en shows the icon on row 1 and hides it on rows 0 and 2.
            // An unknown code matches no case and leaves the icon as the layout or the recycled
            // row had it.
            String mmLanguage = Setting.getInstance().getString("Language", "system");
            switch (mmLanguage) {
                case "system":
                    if (LANGUAGE_IDS[position] == R.string.setting_language_system) {
                        vh.icon.setVisibility(View.VISIBLE);
                    } else {
                        vh.icon.setVisibility(View.GONE);
                    }
                    break;
                case "en":
                    if (LANGUAGE_IDS[position] == R.string.setting_language_en) {
                        vh.icon.setVisibility(View.VISIBLE);
                    } else {
                        vh.icon.setVisibility(View.GONE);
                    }
                    break;
                case "zh":
                    if (LANGUAGE_IDS[position] == R.string.setting_language_zh) {
                        vh.icon.setVisibility(View.VISIBLE);
                    } else {
                        vh.icon.setVisibility(View.GONE);
                    }
                    break;
            }

            // A new listener is made for each bind and captures this position. It reads the
            // setting again at tap time instead of reusing the value read above.
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mmLanguage = Setting.getInstance().getString("Language", "system");
                    // Each case writes its code only when it differs from the stored one, so
                    // tapping the current language again does nothing.
                    switch (LANGUAGE_IDS[position]) {
                        case R.string.setting_language_system:
                            if (!mmLanguage.equals("system")) {
                                Setting.getInstance().setString("Language", "system");
                                mBIsLanguageChanged = true;

                                updateLanguage();
                            }
                            break;
                        case R.string.setting_language_en:
                            if (!mmLanguage.equals("en")) {
                                Setting.getInstance().setString("Language", "en");
                                mBIsLanguageChanged = true;

                                updateLanguage();
                            }
                            break;
                        case R.string.setting_language_zh:
                            if (!mmLanguage.equals("zh")) {
                                Setting.getInstance().setString("Language", "zh");
                                mBIsLanguageChanged = true;

                                updateLanguage();
                            }
                            break;
                    }
                }
            });
            return cv;
        }


        /**
         * Applies the new setting app-wide, then reports RESULT_OK and closes. A caller that
         * started this screen for a result therefore sees OK only when the language actually
         * changed.
         */
        private void updateLanguage() {
            AppMain.getInstance().updateLanguage();

            ActSettingLanguage.this.setResult(RESULT_OK);
            ActSettingLanguage.this.finish();
        }


        /**
         * Per-row cache of the label view and the check icon view.
         */
        class VHolder {
            TextView text;
            ImageView icon;
        }
    }
}
