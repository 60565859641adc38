/*
 * RelativeLayout that draws a touch ripple. init binds a UIPresentContainer to this layout and
 * adds one dark gray RipplePresent. onDraw lets the container paint before RelativeLayout's own
 * drawing, and onTouchEvent forwards each event it receives and always reports it as handled.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lorsalix.cleanmaster.UIPresent.Component.RipplePresent;
import com.lorsalix.cleanmaster.UIPresent.UIPresentBase;
import com.lorsalix.cleanmaster.UIPresent.UIPresentContainer;

import java.util.UUID;

/**
 * extend the layout and run the presentContainer
 */
public class RippleRLayout extends RelativeLayout {

    /**
     * Holds the ripple presentation; it is set up in init and used by onDraw and onTouchEvent.
     */
    private UIPresentContainer mCtn;
    private Paint m_Paint;

    public RippleRLayout(Context context) {
        super(context);
        init();
    }

    public RippleRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleRLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){

        // RelativeLayout is a ViewGroup and would otherwise skip onDraw, leaving the container
        // unused.
        setWillNotDraw(false);
        mCtn = new UIPresentContainer(this);

        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(Color.DKGRAY);

        // The paint is filled and dark gray, and is tagged with a random UUID created per
        // instance.
        UIPresentBase.PresentPaint pp = new UIPresentBase.PresentPaint(m_Paint, UUID.randomUUID());
        RipplePresent rp = new RipplePresent(pp);

        mCtn.addPresent(rp);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Painting in onDraw places the ripple over the background and under the children, which
        // are drawn after onDraw.
        mCtn.callOnDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Reached only when no child consumed the touch. Returning true keeps MOVE and UP of the
        // same gesture arriving here.
        mCtn.callOnTouch(event);
        return true;
    }
}
