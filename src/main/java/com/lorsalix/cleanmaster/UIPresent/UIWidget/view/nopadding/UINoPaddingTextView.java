/*
 * A TextView whose drawing and touch handling are handed to a TouchDrawHandler. Its constructors
 * set that up with a PaintDecorator around a new Paint tagged with a random UUID. onDraw skips
 * TextView's own drawing, and onTouchEvent reports every event as handled.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.nopadding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorsalix.cleanmaster.UIPresent.PaintHolder;
import com.lorsalix.cleanmaster.UIPresent.TouchDrawHandler;
import com.lorsalix.cleanmaster.UIPresent.decorator.PaintDecorator;

import java.util.UUID;

public class UINoPaddingTextView extends TextView {

    private TouchDrawHandler presenter;

    private Paint    paint;


    public UINoPaddingTextView(Context context)
    {
        super(context);
        // Each constructor calls init after super, so presenter exists before any draw or touch
        // call.
        init();
    }

    public UINoPaddingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UINoPaddingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        presenter  = new TouchDrawHandler(this);
        paint      = new Paint();
        PaintHolder paintHolder = new PaintHolder(paint, UUID.randomUUID());
        presenter.addDecorator(new PaintDecorator(paintHolder));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        presenter.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        presenter.onTouch(event);
        // Returns true whatever the presenter did, so this view claims the whole gesture.
        return true;
    }
}
