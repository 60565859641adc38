/*
 * A ListView that hands every intercept decision to the shared UIInterceptController and measures
 * itself tall enough to lay out all of its rows instead of scrolling.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lorsalix.cleanmaster.UIPresent.UIInterceptControl.UIInterceptController;

public class UIExpandedListView extends ListView
{
    public UIExpandedListView(Context context)
    {
        super(context);
    }

    public UIExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIExpandedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Whatever the controller returns decides whether this list takes the gesture from its
        // children; ListView's own interception is never consulted.
        return UIInterceptController.getInstance().doIntercept(ev);
    }

    /**
     * 以极大的 AT_MOST 高度测量，使ListView展开显示全部条目。
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // MeasureSpec keeps the mode in its top two bits, so shifting MAX_VALUE right by two gives
        // a size that still fits the size field.
        heightMeasureSpec  = MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
