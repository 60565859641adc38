/*
 * Builds the About screen: caption and share buttons, the app name with its version and a
 * cooperation line, a two-row list, and an optional contact line. The list is driven by
 * ABOUT_STRING_IDS, where each string resource id picks the row's layout, label and click action.
 * The service agreement row opens ActServiceAgreement, and the declaration row shows HTML read
 * from an asset inline. The contact line appears only when the "GroupKey" setting is non-empty.
 * Tapping its highlighted number copies the number to the clipboard and calls QQUtil.joinQQGroup
 * with the key. Button and row clicks are counted through the app's stat counter.
 */
package com.lorsalix.cleanmaster.Act.about;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Engine.Cmn;
import com.lorsalix.cleanmaster.QQUtil;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIExpandedListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActAboutUs extends ActivityEx
{
    /**
     * The array order sets the row order. about_especially_declare rows get view type 1 and every
     * other id gets type 0.
     */
    private final int[] ABOUT_STRING_IDS = new int[]{
            R.string.about_service_agreement,
            R.string.about_especially_declare
    };

    private UIExpandedListView mListView;

    /**
     * The scroll is posted to the main looper rather than run inline, so it happens after the
     * current pass. getView calls it for every row it builds, keeping the ScrollView at the top.
     */
    private void alignContentTop()
    {
        final ScrollView scrollView = (ScrollView)findViewById(R.id.content);
        Handler forceScrollFocusHandler = new Handler(Looper.getMainLooper());
        forceScrollFocusHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    private void initCaptionAndShareBtn()
    {
        // One listener serves both buttons and dispatches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch(view.getId())
                {
                    case R.id.back:
                    {
                        AppMain.getInstance().getStat().counter("UI.Click.ActAboutUs.Back");
                        finish();
                        break;
                    }

                    case R.id.share:
                    {
                        AppMain.getInstance().getStat().counter("UI.Click.ActAboutUs.Share");
                        // Sends the share text as a plain-text ACTION_SEND through a chooser
                        // titled with about_share_to.
                        Intent textIntent = new Intent();
                        textIntent.setAction(Intent.ACTION_SEND);
                        textIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.about_share_content_str));
                        textIntent.setType("text/plain");
                        startActivity(Intent.createChooser(textIntent, getResources().getString(R.string.about_share_to)));
                        break;
                    }
                }
            }
        };

        findViewById(R.id.caption).findViewById(R.id.back).setOnClickListener(listener);

        // The share button is looked up inside the R.id.button strip and the back button inside
        // R.id.caption, so each id is resolved within its own container.
        View shareStrip = findViewById(R.id.button);
        shareStrip.findViewById(R.id.share).setOnClickListener(listener);
    }

    private void initAppBaseInfoV()
    {
        TextView appNameView = (TextView)findViewById(R.id.banner).findViewById(R.id.text1);
        TextView companyNameView = (TextView)findViewById(R.id.banner).findViewById(R.id.text2);
        companyNameView.setText(getResources().getString(R.string.app_cooperation));
        // Example: the app name, a space, then the version name from Cmn.getVersionName.
        appNameView.setText(getResources().getString(R.string.app_name_capital) + " " + Cmn.getVersionName(this));
    }

    private void initAboutListV()
    {
        mListView = (UIExpandedListView)findViewById(R.id.listView);
        BaseAdapter adapter = new BaseAdapter()
        {
            @Override
            public int getViewTypeCount()
            {
                // Must match the distinct values getItemViewType returns (0 and 1) so the ListView
                // recycles views only within the same layout.
                return 2;
            }

            @Override
            public int getItemViewType(int position)
            {
                if(ABOUT_STRING_IDS[position] == R.string.about_especially_declare)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }

            @Override
            public int getCount()
            {
                return ABOUT_STRING_IDS.length;
            }

            @Override
            public Object getItem(int position)
            {
                return ABOUT_STRING_IDS[position];
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                TextView txtV = null;
                ViewGroup declareL = null;
                // A new view stores its holder in its tag: the text1 TextView for type 0, or the
                // itemLayout ViewGroup for type 1. A recycled view reads it back by the same type,
                // which the type count keeps consistent.
                if (convertView == null)
                {
                    if (getItemViewType(position) != 1)
                    {
                        convertView = LayoutInflater.from(ActAboutUs.this).inflate(R.layout.item_simple_ripple_txt_48dp, parent, false);
                        txtV = (TextView)convertView.findViewById(R.id.text1);
                        convertView.setTag(txtV);
                    }
                    else
                    {
                        convertView = LayoutInflater.from(ActAboutUs.this).inflate(R.layout.item_about_especailly_declare, parent, false);
                        declareL = (ViewGroup)convertView.findViewById(R.id.itemLayout);
                        convertView.setTag(declareL);
                    }
                }
                else
                {
                    if(getItemViewType(position) != 1)
                        txtV = (TextView)convertView.getTag();
                    else
                        declareL = (ViewGroup) convertView.getTag();
                }

                if(getItemViewType(position) == 1)
                {
                    if(declareL != null)
                    {
                        TextView labelV = (TextView)declareL.findViewById(R.id.text1);
                        labelV.setText(getResources().getString(ABOUT_STRING_IDS[position]));
                        labelV.setTextColor(getResources().getColor(R.color.text_primary));

                        TextView contentV = (TextView) declareL.findViewById(R.id.text2);
                        contentV.setTextColor(getResources().getColor(R.color.text_secondary));

                        // Lines are joined with no separator before Html.fromHtml renders them.
                        // The asset is read again on every getView call for this row, on the UI
                        // thread.
                        String content = new String();
                        InputStream is = null;
                        BufferedReader bf = null;
                        try{
                            is = getAssets().open("www/especially_declare.html");
                            bf = new BufferedReader(new InputStreamReader(is));
                            String line = "";
                            while ((line = bf.readLine()) != null) {
                                content = content + line;
                            }
                            contentV.setText(Html.fromHtml(content));
                        }catch (Exception ex){
                            Log.e("CleanMaster.Exception", Cmn.getStackTrace(ex));
                        }finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if(bf != null) {
                                    bf.close();
                                }
                            } catch (IOException ex) {
                                Log.e("CleanMaster.Exception", Cmn.getStackTrace(ex));
                            }
                        }
                    }
                }
                else
                {
                    if(txtV != null)
                    {
                        txtV.setText(getResources().getString(ABOUT_STRING_IDS[position]));
                        txtV.setTextColor(getResources().getColor(R.color.text_primary));
                    }
                }

                // The listener is set again on every call because a recycled view may now stand
                // for a different position.
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        switch(ABOUT_STRING_IDS[position])
                        {

                            case R.string.about_service_agreement:
                            {
                                AppMain.getInstance().getStat().counter("UI.Click.ActAboutUs.serviceAgreement");
                                Intent intent = new Intent(ActAboutUs.this, ActServiceAgreement.class);
                                startActivity(intent);
                                break;
                            }

                            // The declaration row has no click action; its content is already
                            // shown inline.
                            case R.string.about_especially_declare:
                            {
                                break;
                            }
                        }
                    }
                });

                alignContentTop();
                return convertView;
            }
        };

        mListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about_us);

        initCaptionAndShareBtn();
        initAppBaseInfoV();
        initAboutListV();

        // "GroupNo" falls back to the app_qq_group string resource when the setting is absent.
        final String contactStr = Setting.getInstance().getString("GroupNo"
                , getResources().getString(R.string.app_qq_group));
        final String keyStr = Setting.getInstance().getString("GroupKey", "");
        // The contact line is made visible and filled only when "GroupKey" is non-empty; otherwise
        // the view keeps its layout visibility.
        if (!keyStr.equals("")){
            TextView qqTv = (TextView) findViewById(R.id.qq);
            qqTv.setVisibility(View.VISIBLE);
            // The text is the prefix, a space, the number and two trailing spaces; the spans cover
            // the first occurrence of the number. Example: prefix "P" and number "123" give "P 123
            // ", so the span runs from 2 to 5.
            String oriStr = getResources().getString(R.string.advice_feedback_contact_qq_prefix) + " " + contactStr + "  ";
            Spannable spStr = new SpannableString(oriStr);
            spStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_blue)),
                    oriStr.indexOf(contactStr),
                    oriStr.indexOf(contactStr) + contactStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The clickable span covers the same range as the color span, so only the highlighted
            // number reacts to taps.
            spStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    widget.invalidate();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("contact", contactStr);
                    clipboard.setPrimaryClip(clip);
                    QQUtil.joinQQGroup(ActAboutUs.this, keyStr);
                }
            }, oriStr.indexOf(contactStr),
                    oriStr.indexOf(contactStr) + contactStr.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            qqTv.setText(spStr);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
            qqTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
