/*
 * Abstract ViewGroup base that gives each subclass a touch ripple. Every constructor runs init,
 * which registers one RipplePresent with a UIPresentContainer bound to this view. After that, each
 * canvas from onDraw and each touch event is handed to that container. Placing children is left to
 * subclasses.
 */
package com.lorsalix.cleanmaster.UIPresent.UIHerit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorsalix.cleanmaster.UIPresent.Component.RipplePresent;
import com.lorsalix.cleanmaster.UIPresent.UIPresentBase;
import com.lorsalix.cleanmaster.UIPresent.UIPresentContainer;

import java.util.UUID;

public abstract class RippleViewGroup extends ViewGroup {

    private UIPresentContainer  mCtn;
    private Paint               m_Paint;

    public RippleViewGroup(Context context) {
        super(context);
        init();
    }

    public RippleViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // ViewGroups skip onDraw by default; without this the container would never be asked to
        // draw.
        setWillNotDraw(false);
        mCtn = new UIPresentContainer(this);

        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(Color.GREEN);

        // The ripple paint is green, filled and anti-aliased, and is paired with a fresh random
        // UUID for each instance.
        UIPresentBase.PresentPaint pp = new UIPresentBase.PresentPaint(m_Paint, UUID.randomUUID());
        RipplePresent rp = new RipplePresent(pp);

        mCtn.addPresent(rp);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Drawing inside onDraw puts the ripple above the background and beneath the children,
        // which are drawn after onDraw.
        mCtn.callOnDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        mCtn.callOnTouch(event);
        // Returning true claims the gesture, so the MOVE and UP events that follow a DOWN keep
        // arriving here for the ripple.
        return true;
    }

}
