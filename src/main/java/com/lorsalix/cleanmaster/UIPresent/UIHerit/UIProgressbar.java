/*
 * Abstract ProgressBar base whose max and progress live in its own fields, maxValue and
 * currentProgress, rather than in the platform's state. The getters and setters are overridden to
 * use those fields, and every change invalidates the view. Subclasses draw from getProgressInFloat
 * in their own onDraw and supply startProgressAnimator. Colors are read in field initializers,
 * which run before init, so the shared paint starts with primaryColor.
 */
package com.lorsalix.cleanmaster.UIPresent.UIHerit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorsalix.cleanmaster.R;

public abstract class UIProgressbar extends ProgressBar {

    protected final int     minProgress         = 0;
    protected final float   barRatio            = .15f;
    protected final float   scale               = 1f;

    protected Paint         paint;
    protected Rect          bounds;
    /**
     * Defaults to 10000, so the progress of 1000 set by init is a tenth of the bar.
     */
    protected int           maxValue            = 10000;
    protected int           currentProgress;

    protected int primaryColor = getResources().getColor(R.color.main_blue);
    protected int secondaryColor = getResources().getColor(R.color.main_yellow);

    public UIProgressbar(Context context) {
        super(context);
        init();
    }

    public UIProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        bounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(primaryColor);
        // Goes through the overridden setter, so the initial value is stored and a redraw is
        // requested.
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
     * Divides progress by max and clamps the result to 0..1. For example, 2500 of 10000 gives
     * 0.25, and 12000 of 10000 gives 1.2, returned as 1. With a max of 0, a positive progress
     * divides to Infinity and returns 1, while a progress of 0 gives NaN, which fails both tests
     * and is returned as is.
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

        // An unchanged max skips the redraw; any other value, including 0 or a negative, is stored
        // as given.
        if (maxValue == max) {
            return;
        }

        maxValue = max;
        invalidate();
    }

    @Override
    public void setProgress(int progress) {

        // The equality test uses the raw argument, so passing -5 when progress is already 0 still
        // stores 0 and redraws. Only the lower bound is enforced here; values above maxValue are
        // kept and clamped later by getProgressInFloat.
        if(currentProgress == progress)
            return;

        currentProgress = progress < minProgress ? minProgress : progress;
        invalidate();
    }

    public abstract void startProgressAnimator();
}
