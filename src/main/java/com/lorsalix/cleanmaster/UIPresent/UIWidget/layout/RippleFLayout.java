/*
 * FrameLayout that draws a touch ripple. init registers one dark gray RipplePresent with a
 * UIPresentContainer bound to this layout. onDraw passes its canvas to that container before the
 * layout's own drawing, and onTouchEvent passes every event it receives.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lorsalix.cleanmaster.UIPresent.Component.RipplePresent;
import com.lorsalix.cleanmaster.UIPresent.UIPresentBase;
import com.lorsalix.cleanmaster.UIPresent.UIPresentContainer;

import java.util.UUID;

/**
 * extend the FrameLayout and run the presentContainer
 */
public class RippleFLayout extends FrameLayout {

    /**
     * Owns the ripple; it is created once in init and used for every draw and touch.
     */
    private UIPresentContainer mCtn;

    private Paint m_Paint;

    public RippleFLayout(Context context) {
        super(context);
        init();
    }

    public RippleFLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleFLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // FrameLayout is a ViewGroup, which skips onDraw by default; this lets the container draw.
        setWillNotDraw(false);

        mCtn = new UIPresentContainer(this);

        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(Color.DKGRAY);

        // A new random UUID is paired with the paint for each layout instance.
        UIPresentBase.PresentPaint pp = new UIPresentBase.PresentPaint(m_Paint, UUID.randomUUID());
        RipplePresent rp = new RipplePresent(pp);

        mCtn.addPresent(rp);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Drawing in onDraw puts the ripple above the background and under the children, which are
        // drawn after onDraw.
        mCtn.callOnDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        mCtn.callOnTouch(event);
        // Reached only for touches no child consumed. Returning true keeps the rest of the gesture
        // coming here, so the ripple sees MOVE and UP.
        return true;
    }
}
