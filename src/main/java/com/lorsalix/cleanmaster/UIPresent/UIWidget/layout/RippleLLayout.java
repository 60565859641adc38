/*
 * LinearLayout that draws a touch ripple. init creates a UIPresentContainer bound to this layout
 * and adds one dark gray RipplePresent. onDraw hands each canvas to the container before
 * LinearLayout's own drawing, and onTouchEvent forwards every event that reaches it, then consumes
 * it.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.lorsalix.cleanmaster.UIPresent.Component.RipplePresent;
import com.lorsalix.cleanmaster.UIPresent.UIPresentBase;
import com.lorsalix.cleanmaster.UIPresent.UIPresentContainer;

import java.util.UUID;

/**
 * this layout extend the linear layout to run the ripple present
 */
public class RippleLLayout extends LinearLayout {

    /**
     * Created once in init; every draw and touch is routed through it.
     */
    private UIPresentContainer mCtn;
    private Paint m_Paint;

    public RippleLLayout(Context context) {
        super(context);
        init();
    }

    public RippleLLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleLLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // LinearLayout is a ViewGroup, which skips onDraw by default; clearing the flag lets the
        // ripple draw.
        setWillNotDraw(false);
        mCtn = new UIPresentContainer(this);

        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(Color.DKGRAY);

        // The dark gray fill paint is paired with a random UUID generated per instance.
        UIPresentBase.PresentPaint pp = new UIPresentBase.PresentPaint(m_Paint, UUID.randomUUID());
        RipplePresent rp = new RipplePresent(pp);
        mCtn.addPresent(rp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn first, so LinearLayout's own onDraw output, such as dividers, lands above the
        // ripple. The children are then drawn after onDraw.
        mCtn.callOnDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only events no child took arrive here. Consuming them keeps the whole gesture, down to
        // UP, flowing to the ripple.
        mCtn.callOnTouch(event);
        return true;
    }
}
