/*
 * TableLayout that draws a touch ripple. init attaches one green RipplePresent to a
 * UIPresentContainer bound to this layout. onDraw passes the canvas to the container first, and
 * onTouchEvent forwards each event and consumes it. There are only two constructors, matching
 * those TableLayout offers.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TableLayout;

import com.lorsalix.cleanmaster.UIPresent.Component.RipplePresent;
import com.lorsalix.cleanmaster.UIPresent.UIPresentBase;
import com.lorsalix.cleanmaster.UIPresent.UIPresentContainer;

import java.util.UUID;

public class RippleTLayout extends TableLayout {

    /**
     * Created once in init; every draw and touch goes through it.
     */
    private UIPresentContainer mCtn;

    private Paint m_Paint;

    public RippleTLayout(Context context) {
        super(context);
        init();
    }

    public RippleTLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        // TableLayout is a ViewGroup and skips onDraw by default, so without this the ripple would
        // never be drawn.
        setWillNotDraw(false);

        mCtn = new UIPresentContainer(this);

        m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(Color.GREEN);

        // Each instance gets its own green fill paint, paired with a fresh random UUID.
        UIPresentBase.PresentPaint pp = new UIPresentBase.PresentPaint(m_Paint, UUID.randomUUID());
        RipplePresent rp = new RipplePresent(pp);

        mCtn.addPresent(rp);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The ripple is painted before the rows, which the framework draws after onDraw, so rows
        // cover it.
        mCtn.callOnDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Consuming the event keeps the rest of the gesture, through UP, coming to the ripple.
        mCtn.callOnTouch(event);
        return true;
    }
}
