/*
 * A ListView meant to sit inside a scrolling ViewGroup, toggling that parent's
 * requestDisallowInterceptTouchEvent as a gesture starts and ends. setParentScrollableView must be
 * called before touches arrive, because setParentScrollAble uses the field without a check.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

// 嵌套在可滚动父容器中的listview：
// 在actionDown时阻断父容器拦截事件，在actionUp/actionCancel时恢复父容器的拦截
public class UIInnerListView extends ListView
{
    public UIInnerListView(Context context)
    {
        super(context);
    }

    public UIInnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIInnerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private ViewGroup parentScrollableView= null; // 可滚动的父容器，用于阻断或恢复其对事件的拦截

    private void setParentScrollAble(boolean flag) {
        // The flag is inverted here: true means the parent may intercept again, false forbids it.
        parentScrollableView.requestDisallowInterceptTouchEvent(!flag);
    }

    // getter and setter
    public ViewGroup getParentScrollableView() {
        return parentScrollableView;
    }
    public void setParentScrollableView(ViewGroup parentScrollableView) {
        this.parentScrollableView = parentScrollableView;
    }



    // 按下时禁止父容器拦截，抬起或取消时允许父容器拦截
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Only down, up and cancel change the parent; move events keep the state set on down.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                setParentScrollAble(true);
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                setParentScrollAble(false);
                break;
            }

        }


        // Toggling the parent does not alter this list's own decision, which still comes from
        // ListView.
        return super.onInterceptTouchEvent(ev);
    }
}
