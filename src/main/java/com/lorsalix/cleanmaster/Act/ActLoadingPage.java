/*
 * Shows a loading screen: it inflates the layout, puts a pre-draw listener on the website text
 * view, adds a GLSurfaceView drawn by a GLRenderer, and starts a worker thread given the
 * "StartActivity" intent extra. postResult wraps a LoadingResult in a Message and sends it to the
 * MessageHandler. Key releases are all swallowed.
 */
package com.lorsalix.cleanmaster.Act;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.cleanmaster.BaseActivity;
import com.lorsalix.cleanmaster.LoadingResult;
import com.lorsalix.cleanmaster.util.thread.WorkerThread;
import com.lorsalix.cleanmaster202.R;

public class ActLoadingPage extends BaseActivity {

    String  statusText;
    String  startTarget;

    RelativeLayout  rootLayout;
    GLSurfaceView   glView;

    private WorkerThread    loadingThread;

    private void setupWebsiteView()
    {
        TextView websiteTV = (TextView) findViewById(R.id.website);
        websiteTV.getViewTreeObserver().addOnPreDrawListener(new WebsitePreDrawListener(this, websiteTV));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_loading_page);

        setupWebsiteView();

        // Must come after setContentView, since setupGlView looks up rootLayout in the inflated
        // layout.
        setupGlView();

        // Null when the intent has no such extra; it is passed on unchanged.
        String  currActName = getIntent().getStringExtra("StartActivity");
        loadingThread = new LoadingThread(this, "ActLoadingThd", currActName);
        loadingThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(loadingThread != null) {
            // Not waited for, which would block the UI thread until loading finishes: the
            // thread ends on its own.
            loadingThread = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Reports every key release as handled without calling super, so the default key-up
        // handling never runs.
        return true;
    }

    private MessageHandler  handler = new MessageHandler();

    // Hands the loading result over to the UI thread
    final void postResult(LoadingResult obj)
    {
        // Message.obtain takes a message from the shared pool rather than allocating one.
        Message msg = Message.obtain();
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    private GLSurfaceView.Renderer  renderer = new GLRenderer(this);

    private void setupGlView()
    {
        rootLayout  = (RelativeLayout)findViewById(R.id.rootLayout);
        glView      = new GLSurfaceView(this);
        glView.setRenderer(renderer);
        rootLayout.addView(glView);
    }
}
