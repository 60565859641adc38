/*
 * A TextView that shows a byte count formatted by StorageFormatter, or the cmn_empty string for
 * zero. setNumber moves current and target together, tells the listener and updates the text at
 * once. setNumberAnimation sets only target, restarts the shared AnimationTimer and lists the view
 * in a static map, so refreshAll can jump every listed view straight to its target. Drawing and
 * touch go through a TouchDrawHandler.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.nopadding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorsalix.cleanmaster.UIPresent.PaintHolder;
import com.lorsalix.cleanmaster.UIPresent.TouchDrawHandler;
import com.lorsalix.cleanmaster.UIPresent.decorator.PaintDecorator;
import com.lorsalix.cleanmaster.util.StorageFormatter;
import com.lorsalix.cleanmaster202.R;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class UINoPaddingStorageSizeTextView extends TextView {

    /**
     * One timer per view, cancelled before each restart so two runs never overlap.
     */
    private CountDownTimer animationTimer = new AnimationTimer(this, 2000, 50);

    private boolean includeUnit = true;
    private boolean clipInvalidPrecision = false;

    /**
     * current is the value on screen and target the goal; setNumber makes them equal.
     */
    long current = 0;
    long target = 0;

    private TouchDrawHandler presenter;
    private Paint            paint;

    private ChangeListener changeListener;

    public UINoPaddingStorageSizeTextView(Context context) {
        super(context);
        init();
    }

    public UINoPaddingStorageSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UINoPaddingStorageSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    final String formatValue(long value)
    {
        // Zero is shown as the resource string rather than a formatted size.
        if(value == 0) {
            return getResources().getString(R.string.cmn_empty);
        }
        return StorageFormatter.format(value, includeUnit, clipInvalidPrecision);
    }

    // Views with a running number animation, keyed by hash code
    static TreeMap<Integer, UINoPaddingStorageSizeTextView> animatingViews = new TreeMap<Integer, UINoPaddingStorageSizeTextView>();

    public static void refreshAll()
    {
        // Calls setNumber with each view's own target, so that view's listener fires and its text
        // changes at once.
        for(Map.Entry<Integer, UINoPaddingStorageSizeTextView> entry : animatingViews.entrySet()) {
            entry.getValue().setNumber(entry.getValue().target);
        }
    }

    private void init()
    {
        presenter   = new TouchDrawHandler(this);
        paint       = new Paint();
        // Each instance gets its own Paint tagged with a fresh random UUID.
        PaintHolder paintHolder = new PaintHolder(paint, UUID.randomUUID());
        presenter.addDecorator(new PaintDecorator(paintHolder));
    }

    final void notifyChangeListener()
    {
        if(null != changeListener) {
            // Reports current, the shown value, not target.
            changeListener.onValueChanged(current);
        }
    }

    public long getCurrent()
    {
        return current;
    }

    public long getTarget()
    {
        return target;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // super.onDraw is skipped, so the TextView's own text drawing is left to the presenter.
        presenter.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        presenter.onTouch(event);
        return true;
    }

    public void setChangeListener(ChangeListener listener)
    {
        changeListener = listener;
    }

    /**
     * Like setIncludeUnit, this only affects the next formatValue call; the text on screen is not
     * redrawn.
     */
    public void setClipInvalidPrecision(boolean clipInvalidPrecision) {
        this.clipInvalidPrecision = clipInvalidPrecision;
    }

    public void setIncludeUnit(boolean includeUnit) {
        this.includeUnit = includeUnit;
    }

    public void setNumber(long number) {
        current = number;
        target  = number;
        notifyChangeListener();
        setText(formatValue(current));
    }

    public void setNumberAnimation(long number) {
        // Cancelled first so a running animation stops before target changes; current is left as
        // it is.
        animationTimer.cancel();
        animatingViews.remove(hashCode());
        target   = number;
        animationTimer.start();
        // Keyed by hashCode, so the earlier remove and this put leave at most one entry per key.
        animatingViews.put(hashCode(), this);
    }
}
