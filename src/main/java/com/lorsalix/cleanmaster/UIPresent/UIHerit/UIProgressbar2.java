/*
 * Abstract ProgressBar base with the same state and contract as UIProgressbar. Max and progress
 * are held in maxValue and currentProgress, and the overridden setters request a redraw on each
 * change. Subclasses render getProgressInFloat in onDraw and implement startProgressAnimator. It
 * differs in reading primaryColor from bg_clean_checkbox and in carrying an ObjectAnimator field
 * for subclasses.
 */
package com.lorsalix.cleanmaster.UIPresent.UIHerit;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorsalix.cleanmaster.R;

public abstract class UIProgressbar2 extends ProgressBar {

    protected final int     minProgress         = 0;
    protected final float   barRatio            = .15f;
    protected final float   scale               = 1f;

    protected Paint         paint;
    protected Rect          bounds;
    protected int           maxValue            = 10000;
    protected int           currentProgress;

    /**
     * Never assigned or started in this class.
     */
    protected ObjectAnimator        animator;

    /**
     * Field initializers run after the ProgressBar constructor returns and before init, so paint
     * receives this resolved color.
     */
    protected int primaryColor = getResources().getColor(R.color.bg_clean_checkbox);
    protected int secondaryColor = getResources().getColor(R.color.main_yellow);

    public UIProgressbar2(Context context) {
        super(context);
        init();
    }

    public UIProgressbar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIProgressbar2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        bounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(primaryColor);
        // Starts at 1000 of the default 10000, a fraction of 0.1.
        setProgress(1000);
    }

    @Override
    public int getMax() {
        return maxValue;
    }

    @Override
    public int getProgress() {
        return currentProgress;
    }

    /**
     * Divides progress by max and clamps the result to 0..1. For example, 7500 of 10000 gives
     * 0.75, a negative ratio returns 0, and an over-max ratio returns 1. A max of 0 with progress
     * 0 yields NaN, which passes through both tests unchanged.
     */
    public float getProgressInFloat() {

        float current   = (float)currentProgress;
        float max       = (float)maxValue;

        float result    = current / max;

        if(result < 0f)
            return 0f;
        else if(result > 1f)
            return 1f;
        else
            return result;
    }

    @Override
    protected abstract void onDraw(Canvas canvas);


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // Subclasses size their drawing from the view, so a new size forces a redraw.
        invalidate();
    }

    @Override
    public void setMax(int max) {

        // Redraws only when the max actually changes; the value is not range-checked.
        if (maxValue == max) {
            return;
        }

        maxValue = max;
        invalidate();
    }

    @Override
    public void setProgress(int progress) {

        // The equality test uses the raw argument, so a negative request stores 0 and redraws even
        // when progress is already 0. Values above maxValue are stored and clamped later by
        // getProgressInFloat.
        if(currentProgress == progress)
            return;

        currentProgress = progress < minProgress ? minProgress : progress;
        invalidate();
    }

    public abstract void startProgressAnimator();
}
