/*
 * Shows the first-run guide: a pager of guide images sized as fractions of the screen, an
 * indicator bound to that pager, and an enter button that appears once the user changes page.
 * Pressing the button clears the FirstRunApp flag, counts the click and replaces this screen with
 * the main activity, so the guide does not come back on later launches.
 */
package com.lorsalix.cleanmaster.Act.loading;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.ActivityEx;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.ScreenUtil;
import com.lorsalix.cleanmaster.Setting;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.vPager.UIIndicatorLayout;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.vPager.UIPagerLayout;

public class ActGuidePager extends ActivityEx {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_guide_pager);
        init();
    }

    private void init(){

        UIPagerLayout uiPager = (UIPagerLayout)findViewById(R.id.rootLayout);
        uiPager.setSelection(0);
        // Index 0 of the returned pair scales widths and index 1 scales heights. For example, on a
        // 720x1280 screen pager1 becomes 645x628, because the int cast truncates 645.99998.
        int[] screenWidthHeight = ScreenUtil.getScreenSize(ActGuidePager.this);

        ImageView pager1View = (ImageView)findViewById(R.id.pager1);
        FrameLayout.LayoutParams pager1lp = (FrameLayout.LayoutParams)pager1View.getLayoutParams();
        pager1lp.width = (int)(screenWidthHeight[0]*0.8972222f);
        pager1lp.height = (int)(screenWidthHeight[1]*0.490625f);
        pager1View.setLayoutParams(pager1lp);

        ImageView pager2View = (ImageView)findViewById(R.id.pager2);
        FrameLayout.LayoutParams pager2lp = (FrameLayout.LayoutParams)pager2View.getLayoutParams();
        pager2lp.width = (int)(screenWidthHeight[0]*0.17916666f);
        pager2lp.height = (int)(screenWidthHeight[1]*0.47109374f);
        pager2View.setLayoutParams(pager2lp);

        // The button is a LinearLayout child, so its params are cast to that type. On a 720x1280
        // screen it becomes 249x64.
        ImageView btnView = (ImageView)findViewById(R.id.jumpToMainAct);
        LinearLayout.LayoutParams btnLp = (LinearLayout.LayoutParams)btnView.getLayoutParams();
        btnLp.width = (int)(screenWidthHeight[0]*0.3472222f);
        btnLp.height = (int)(screenWidthHeight[1]*0.05f);
        btnView.setLayoutParams(btnLp);

        UIIndicatorLayout indicatorLayout = (UIIndicatorLayout)findViewById(R.id.indicatorLayout);

        indicatorLayout.setPagerLayout(uiPager);

        // Each page change shows the enter button, which nothing here hides again, and counts a
        // per-page event. For example, moving to page 2 counts UI.Click.ActGuidePager.Guide2.
        uiPager.addOnSelectChangedListener(new UIPagerLayout.OnSelectChangedListener() {
            @Override
            public void onSelectChanged(int index) {
                View iconView = findViewById(R.id.jumpToMainAct);
                iconView.setVisibility(View.VISIBLE);
                AppMain.getInstance().getStat().counter("UI.Click.ActGuidePager.Guide"+String.valueOf(index));
            }
        });

    }

    /**
     * Enter-button handler. It writes FirstRunApp as false before starting ActMain, so the loading
     * screen's next() routes to ActMain instead of this guide from then on. finish() removes the
     * guide from the back stack.
     */
    public void jumpToMainAct(View view)
    {
        AppMain.getInstance().getStat().counter("UI.Click.ActGuidePager.EnterAPP");
        Setting.getInstance().setBoolean("FirstRunApp",false);
        Intent intent = new Intent(this,ActMain.class);
        startActivity(intent);
        finish();
    }
}
