/*
 * GridLayout that draws a touch ripple. init puts one green RipplePresent into a
 * UIPresentContainer bound to this layout. onDraw passes its canvas to that container first, and
 * onTouchEvent passes every event it receives, always consuming it.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridLayout;

import com.lorsalix.cleanmaster.UIPresent.Component.RipplePresent;
import com.lorsalix.cleanmaster.UIPresent.UIPresentBase;
import com.lorsalix.cleanmaster.UIPresent.UIPresentContainer;

import java.util.UUID;

public class RippleGLayout extends GridLayout{

    /**
     * Holds the single ripple; it is built in init and consulted on every draw and touch.
     */
    private UIPresentContainer mCtn;
    private Paint m_Paint;

    public RippleGLayout(Context context) {
        super(context);
        init();
    }

    public RippleGLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleGLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // GridLayout is a ViewGroup and skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        mCtn = new UIPresentContainer(this);
        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(Color.GREEN);

        // Each instance gets its own green paint and a fresh random UUID.
        UIPresentBase.PresentPaint pp = new UIPresentBase.PresentPaint(m_Paint, UUID.randomUUID());
        RipplePresent rp = new RipplePresent(pp);
        mCtn.addPresent(rp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ripple is painted before super.onDraw and before the children, which the framework
        // draws after onDraw, so cells cover it.
        mCtn.callOnDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only touches that no child consumed reach here. Returning true keeps the MOVE and UP
        // events of the gesture coming to the ripple.
        mCtn.callOnTouch(event);
        return true;
    }
}
