/*
 * Shows the service agreement, a bundled HTML asset, in a WebView below a caption whose title is
 * set to about_service_agreement. onPause and onResume pause and resume the WebView's timers.
 * onDestroy hides the WebView and destroys it.
 */
package com.lorsalix.cleanmaster.Act.about;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.R;

public class ActServiceAgreement extends ActivityEx
{
    private void initCaption()
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch(view.getId())
                {
                    case R.id.back:
                    {
                        AppMain.getInstance().getStat().counter("UI.Click.ActServiceAgreement.Back");
                        finish();
                        break;
                    }
                }
            }
        };
        findViewById(R.id.caption).findViewById(R.id.back).setOnClickListener(listener);
        ((TextView)findViewById(R.id.caption).findViewById(R.id.indexTxt)).setText(getResources().getString(R.string.about_service_agreement));
    }

    private void findViews()
    {
        WebView webView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        // Cache-only mode keeps the WebView from fetching over the network; the page itself comes
        // from the app's asset directory.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        // Plugin state is set only on versions below JELLY_BEAN_MR2.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        // Returning true consumes long presses, so the page shows no long-press selection or
        // context menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webView.loadUrl("file:///android_asset/www/service_agreement.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_service_agreement);

        initCaption();
        findViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        // The WebView is hidden before destroy() releases it.
        webView.destroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        WebView webView = (WebView) findViewById(R.id.webView);
        // pauseTimers is process-wide, pausing JavaScript timers and layout for every WebView
        // until onResume calls resumeTimers.
        webView.pauseTimers();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.resumeTimers();
    }
}
