/*
 * Draws a three-line menu icon that morphs as m_Offset goes from 0 toward half the view width. The
 * whole icon rotates by up to 180°. Meanwhile the outer lines close toward the middle, shrink from
 * 20dp to 14dp and tilt ±45° about their right ends, forming an arrow. setProgress and setMax set
 * the offset to progress/max times width. autoToggle animates an in-between offset to the nearer
 * end state. onDraw draws while holding m_Lock.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.R;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A switch menu button.
 */
public class UIToggleMenuView extends View
{
    private int                     mMax = 10000;
    private int                     mProgress = 0;
    /**
     * Field initializers run after the super constructor returns, so getResources() and
     * getContext() are already usable here and in the dimension fields below.
     */
    private int                     mColor = getResources().getColor( R.color.main_blue );

    private Paint                   m_Paint;
    private Animation               m_ToggleAnimation;
    private float                   m_Offset = 0.0f;

    private ReentrantLock           m_Lock = new ReentrantLock();

    private final int               m_FullLen = ActCmn.dip2px( getContext(), 20 );
    private final int               m_DesLen = ActCmn.dip2px( getContext(), 14 );
    private final int               m_DesGDegree = 45;
    private final int               m_StokeWidth = ActCmn.dip2px( getContext(), 2 );
    private final int               m_NGap = ActCmn.dip2px( getContext(), 6 );

    private float                   m_ActDownPX;

    public UIToggleMenuView( Context context )
    {
        super( context );
        init();
    }

    public UIToggleMenuView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    private void init()
    {
        m_Paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        m_Paint.setStyle( Paint.Style.FILL_AND_STROKE );
        m_Paint.setStrokeWidth( m_StokeWidth );
        m_Paint.setColor(mColor);
    }

    /**
     * Animates the offset to the nearest end state (half width or zero).
     */
    private void autoToggle()
    {
        m_ToggleAnimation = new Animation()
        {
            @Override
            protected void applyTransformation( float interpolatedTime, Transformation t )
            {
                float offset = m_Offset;
                // Offsets between a quarter and a half of the width move toward half; offsets
                // between 0 and a quarter move toward 0. At exactly 0, a quarter or a half,
                // nothing changes. Each frame reads the value the last frame wrote, so every frame
                // closes the interpolatedTime share of the remaining gap. For example, with a
                // width of 400 and an offset of 150, the offset heads to 200 and reaches it when
                // interpolatedTime reaches 1.
                if( offset > getWidth() / 4.0f && offset < getWidth() / 2.0f )
                {
                    m_Offset = offset + (getWidth() / 2.0f - offset) * interpolatedTime;
                }
                else if( offset > 0.0f && offset < getWidth() / 4.0f )
                {
                    m_Offset = offset * (1.0f - interpolatedTime);
                }
                else
                {
                    return;
                }
                postInvalidate();
            }
        };
        m_ToggleAnimation.setDuration( 1000 );
        m_ToggleAnimation.setInterpolator( new LinearInterpolator() );
        startAnimation( m_ToggleAnimation );
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        m_Lock.lock();
        drawToggle( canvas );
        m_Lock.unlock();
    }

    private void drawToggle( Canvas canvas )
    {
        float degree1 = m_Offset / getWidth() * 360;
        float deltaH = m_NGap * (180 - degree1)/180 - 0.25f * m_StokeWidth * degree1/180;
        float len = (m_DesLen+(m_FullLen-m_DesLen)*(180 - degree1)/180) / (float)m_FullLen ;
        float degree2 = m_DesGDegree * degree1 / 180;

        canvas.save();
        canvas.rotate( degree1 , getWidth()/2.0f, getHeight() / 2.0f );
        Matrix matrix = new Matrix();

        matrix.reset();
        // Scaling and rotating pivot on the top line's right end, before the canvas rotation. The
        // line therefore shortens toward that end and tilts around it.
        matrix.postScale( len, 1, (getWidth()+m_FullLen) / 2.0f, getHeight() / 2.0f-deltaH );
        matrix.postRotate(degree2, (getWidth()+m_FullLen)/2.0f, getHeight()/2.0f-deltaH );

        canvas.concat( matrix );
        canvas.drawLine( (getWidth() - m_FullLen ) / 2.0f, getHeight() / 2.0f - deltaH,
                            (getWidth() + m_FullLen) / 2.0f, getHeight() / 2.0f - deltaH, m_Paint );
        canvas.restore();

        // The middle line only turns with the icon; it is neither scaled nor tilted.
        canvas.save();
        canvas.rotate( degree1 , getWidth()/2.0f, getHeight() / 2.0f );
        canvas.drawLine( (getWidth()-m_FullLen)/2.0f, getHeight()/2.0f,
                    (getWidth()+m_FullLen)/2.0f, getHeight()/2.0f, m_Paint );
        canvas.restore();

        canvas.save();
        canvas.rotate( degree1 , getWidth()/2.0f, getHeight() / 2.0f );

        matrix.reset();
        matrix.postScale( len, 1, (getWidth()+m_FullLen) / 2.0f, getHeight() / 2.0f + deltaH );
        // The negative angle mirrors the top line, so the two outer lines form the arrowhead.
        matrix.postRotate(-degree2, (getWidth()+m_FullLen)/2.0f, getHeight()/2.0f + deltaH );

        canvas.concat( matrix );
        canvas.drawLine( (getWidth() - m_FullLen) / 2.0f, getHeight() / 2.0f + deltaH,
                (getWidth() + m_FullLen) / 2.0f, getHeight() / 2.0f + deltaH, m_Paint );
        canvas.restore();
    }

    /**
     * Return the max progress.
     *
     * @return the max value
     */
    public int getMax()
    {
        return mMax;
    }

    /**
     * Set the max progress value.
     *
     * @param max the progress from 0 to the provide max value
     */
    public void setMax(int max)
    {
        mMax = max;
        // getWidth() is 0 before layout, so the offset stays 0 until progress is set again after
        // layout. The division is in float, so a max of 0 throws nothing but yields a non-finite
        // offset.
        m_Offset = (float)mProgress / mMax * getWidth();
        invalidate();
    }

    /** Return the progress. */
    public int getProgress() {
        return mProgress;
    }

    /** Set the progress. */
    public void setProgress(int value) {
        mProgress = value;
        m_Offset = (float)mProgress / mMax * getWidth();
        invalidate();
    }

    /** Set the line color. */
    public void setColor(int color) {
        mColor = color;
        m_Paint.setColor( mColor );
        invalidate();
    }
}
