/*
 * Draws a centred horizontal row of small dots, one per page of a UIPagerLayout, and marks the
 * selected page's dot with the checked shape. setPagerLayout builds the dots from the pager's
 * child count and selection at the moment it is called. It then registers a selection listener
 * that repaints every dot whenever the pager reports a new page. The number of dots stays fixed
 * after that call.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.vPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.R;

public class UIIndicatorLayout extends LinearLayout
{
    /**
     * Each dot is an 8 dp square, with a 10 dp margin on all four sides, so neighbouring dots are
     * 20 dp apart.
     */
    private int mDefaultSize   = ActCmn.dip2px(getContext(), 8);
    private int mDefaultMargin = ActCmn.dip2px(getContext(), 10);

    public UIIndicatorLayout(Context context)
    {
        super(context);
        init();
    }

    public UIIndicatorLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UIIndicatorLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
    }

    /**
     * Call this after the pager has its pages. Each call appends another full set of dots and
     * registers another listener.
     */
    public void setPagerLayout(UIPagerLayout pager)
    {
        int count = pager.getChildCount();

        for (int i=0; i<count; ++i)
        {
            View v = new View(getContext());
            LayoutParams param = new LayoutParams(mDefaultSize, mDefaultSize);
            param.setMargins(mDefaultMargin, mDefaultMargin, mDefaultMargin, mDefaultMargin);

            addView(v,param);

            // Dot i stands for page i, so dot order follows child order in the pager.
            if (pager.getSelection() == i)
                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_shape_indicator_checked));
            else
                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_shape_indicator_unchecked));
        }

        pager.addOnSelectChangedListener(new UIPagerLayout.OnSelectChangedListener()
        {
            @Override
            public void onSelectChanged(int position)
            {
                // Repaints every dot instead of only the old and new ones, so no record of the
                // previous selection is needed.
                for (int i=0; i<getChildCount(); ++i)
                {
                    if (position == i)
                        getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.new_shape_indicator_checked));
                    else
                        getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.new_shape_indicator_unchecked));
                }
            }
        });
    }
}
