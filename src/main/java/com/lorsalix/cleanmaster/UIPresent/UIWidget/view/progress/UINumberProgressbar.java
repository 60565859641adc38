/*
 * Progress bar that draws a percentage label centred at the progress position, vertically centred
 * in the view. Left of the label is a primary-coloured bar six divider heights thick; right of it
 * is a thinner secondary bar two divider heights thick. Nothing is drawn when progress is 0 or not
 * below the maximum. startProgressAnimator is empty, so this bar never animates itself.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.UIPresent.UIHerit.UIProgressbar;

public class UINumberProgressbar extends UIProgressbar
{
    private int mTextColor = getResources().getColor( R.color.text_secondary );
    private Paint mTextPaint;
    private Rect mTextRect;

    public UINumberProgressbar(Context context)
    {
        super(context);
        init();
    }

    public UINumberProgressbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UINumberProgressbar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor( mTextColor );
        mTextPaint.setTextSize( getResources().getDimensionPixelSize( R.dimen.device_info_desc_text_size ) );
        mTextRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float position = getProgressInFloat();
        // Only strictly partial progress draws anything; 0 or full progress leaves the view blank.
        if( getProgress() > 0 && getProgress() < getMax() )
        {
            Paint.FontMetricsInt fm;
            String text;
            int left, right;
            fm = mTextPaint.getFontMetricsInt();
            // Integer arithmetic truncates the percentage: 199 of 300 gives 19900 / 300 = 66%.
            text = (getProgress() * 100 / getMax()) + "%";
            mTextPaint.getTextBounds( text, 0, text.length(), mTextRect );
            // The label box is centred on the progress x, as wide as the text plus padding. With a
            // width of 400, progress 0.5, text 40 px and padding 20 px, left is 170 and right is
            // 230.
            left = (int) (getWidth() * position - (mTextRect.width() + getResources().getDimensionPixelOffset(R.dimen.text_normal_horizontal_padding)) / 2);
            right = (int) (getWidth() * position + (mTextRect.width() + getResources().getDimensionPixelOffset(R.dimen.text_normal_horizontal_padding)) / 2);

            int primaryH = getResources().getDimensionPixelOffset( R.dimen.default_divider_height ) * 6;
            bounds.set(
                0,
                (getHeight() - primaryH) / 2,
                left,
                (getHeight() + primaryH) / 2
            );
            paint.setColor( primaryColor );
            canvas.drawRect( bounds, paint );

            bounds.set( left, 0, right, getHeight() );
            // fm.top is negative, above the baseline. Subtracting it places the font box's top at
            // the centred offset, so the text sits vertically centred in the label box.
            int baseline = bounds.top
                + (bounds.bottom - bounds.top - (fm.bottom - fm.top)) / 2
                - fm.top;
            // Centre alignment makes the x passed to drawText the middle of the label.
            mTextPaint.setTextAlign( Paint.Align.CENTER );
            canvas.drawText( text, bounds.centerX(), baseline, mTextPaint );

            int secondaryH = getResources().getDimensionPixelOffset( R.dimen.default_divider_height ) * 2;
            bounds.set(
                    right,
                    (getHeight() - secondaryH) / 2,
                    getWidth(),
                    (getHeight() + secondaryH) / 2
            );
            paint.setColor( secondaryColor );
            canvas.drawRect( bounds, paint );
        }
    }

    /**
     * Left empty, so progress changes only when the caller sets it.
     */
    @Override
    public void startProgressAnimator()
    {

    }
}
