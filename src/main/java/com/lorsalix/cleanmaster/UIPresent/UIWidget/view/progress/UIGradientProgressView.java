/*
 * Progress bar that fills a rectangle from the left edge to the progress fraction of the width,
 * using the paint and bounds from UIProgressbar2. startProgressAnimator loops currentProgress from
 * its value at start up to maxValue every 3000 ms and redraws on each frame. getCurColor blends
 * primaryColor toward secondaryColor by the same fraction through ColorControlUtil.translateColor.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.lorsalix.cleanmaster.UIPresent.UIHerit.UIProgressbar2;
import com.lorsalix.cleanmaster.UIPresent.UIUtil.ColorControlUtil;

/**
 * 渐变进度条
 */
public class UIGradientProgressView extends UIProgressbar2
{
    public UIGradientProgressView(Context context)
    {
        super(context);
    }

    public UIGradientProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public UIGradientProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 当前进度对应的颜色
     */
    public int getCurColor() {
        // Casting to float before dividing keeps the fraction: 50 of 100 gives a 0.5 blend rather
        // than 0.
        return ColorControlUtil.translateColor(primaryColor, secondaryColor, (float) currentProgress / maxValue);
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        // With a width of 400 and progress 0.25, the filled rectangle spans 0 to 100 px across the
        // full height.
        int width = (int) (getWidth() * getProgressInFloat());
        bounds.set( 0, 0, width, getHeight() );
        canvas.drawRect( bounds, paint );
    }

    @Override
    public void startProgressAnimator()
    {
        // A running animator is left alone, so repeated calls do not restart the sweep.
        if (animator != null && animator.isRunning())
            return;

        if (animator != null)
        {
            animator.cancel();
            animator = null;
        }

        // The update listener below, not a named property, copies the animated value into
        // currentProgress. The start value is the progress at the moment of this call.
        animator = ObjectAnimator.ofInt( this, "", new int[] { currentProgress, maxValue } );
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                currentProgress = (Integer) animation.getAnimatedValue();
                // Each frame only requests a redraw; onDraw reads the updated progress.
                updateGradient();
            }
        });
        // Repeats forever, taking 3000 ms per cycle. Each repeat starts again from the starting
        // value captured when the animator was created.
        animator.setRepeatCount( ValueAnimator.INFINITE );
        animator.setDuration( 3000 );
        animator.setInterpolator( new LinearInterpolator() );
        animator.start();
    }

    public void updateGradient()
    {
        invalidate();
    }
}
