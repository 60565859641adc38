package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.ripple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorsalix.cleanmaster.UIPresent.Component.RipplePresent;
import com.lorsalix.cleanmaster.UIPresent.UIPresentBase;
import com.lorsalix.cleanmaster.UIPresent.UIPresentContainer;

import java.util.UUID;

/**
 * Text view that draws a dark gray ripple beneath its text and passes every touch event to that
 * ripple.
 */
public class RippleTextView extends TextView
{
    public RippleTextView( Context context )
    {
        super(context);
        init();
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     *
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public RippleTextView( Context context, AttributeSet attrs )
    {
        super(context, attrs);
        init();
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme).
     *                 This may either be an attribute resource, whose value will
     *                 be retrieved from the current theme, or an explicit style
     *                 resource.
     */
    public RippleTextView( Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);
        init();
    }

    private Paint               m_Paint;
    private RipplePresent       mRipplePresent;
    private UIPresentContainer  mCtn;

    private void                init()
    {
        // Every constructor ends in init, so the container and ripple exist before any draw, touch
        // or detach uses them.
        mCtn            = new UIPresentContainer(this);
        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(Color.DKGRAY);

        // A fresh random UUID per view keeps paint ids of separate instances distinct.
        UIPresentBase.PresentPaint paint = new UIPresentBase.PresentPaint(m_Paint, UUID.randomUUID());
        mRipplePresent  = new RipplePresent(paint);
        mCtn.addPresent(mRipplePresent);
    }


    @Override
    protected void              onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The ripple's timer is cancelled on detach so it is not left running for a view that is
        // gone.
        mRipplePresent.cancleTimer();
    }

    @Override
    protected void              onDraw(Canvas canvas)
    {
        // Drawing the ripple before super places it above the background and under the text.
        mCtn.callOnDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean              onTouchEvent( MotionEvent event )
    {
        // Returning true consumes every event, so the whole gesture after ACTION_DOWN reaches this
        // view; the base class touch handling is never called.
        mCtn.callOnTouch(event);
        return true;
    }
}
