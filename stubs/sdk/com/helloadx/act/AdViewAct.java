// Stand-in for the HelloAdx ad SDK's in-app browser screen (the HelloAdx ad service can't be had
// here): shows the page named by the "url" extra.
package com.helloadx.act;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AdViewAct extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
