/*
 * A ListView whose only change is delegating every intercept decision to the UIInterceptController
 * singleton, keeping normal measuring and scrolling.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lorsalix.cleanmaster.UIPresent.UIInterceptControl.UIInterceptController;

public class UIInterceptListView extends ListView
{
    public UIInterceptListView(Context context)
    {
        super(context);
    }

    public UIInterceptListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIInterceptListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // ListView's own interception logic is bypassed entirely.
        return UIInterceptController.getInstance().doIntercept(ev);
    }

}
