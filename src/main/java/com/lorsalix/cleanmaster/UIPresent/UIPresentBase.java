/*
 * Base for effects that draw on, and react to touches of, a view held by a UIPresentContainer.
 * Subclasses implement draw and onTouch, which the container calls; when the container adds the
 * effect, setCtn stores it and fires the initialized callback.
 */
package com.lorsalix.cleanmaster.UIPresent;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.UUID;

abstract public class UIPresentBase {

    private PresentPaint mPresentPaint;
    private UIPresentContainer mCtn;
    private InitializedCallBack initializedCallBack;

    public UIPresentBase(PresentPaint presentPaint) {
        this.mPresentPaint = presentPaint;
    }

    abstract public boolean draw(Canvas canvas);
    abstract public boolean onTouch(MotionEvent event);

    public UIPresentContainer getCtn() {
        return mCtn;
    }

    public PresentPaint getPresentPaint() {
        return mPresentPaint;
    }

    public void setCtn(UIPresentContainer mCtn) {
        this.mCtn = mCtn;
        // The callback runs when the container registers this effect, and only if it was set
        // before that.
        if (initializedCallBack != null) {
            initializedCallBack.onInitialized();
        }
    }

    public void setInitializedCallBack(InitializedCallBack initializedCallBack) {
        this.initializedCallBack = initializedCallBack;
    }

    public abstract static class InitializedCallBack{
        public abstract void onInitialized();
    }

    /**
     * Pairs the Paint an effect draws with and a UUID; the Paint may be null, which
     * RipplePresent.draw checks before drawing.
     */
    public static class PresentPaint {
        public Paint presentPaint = null;
        public UUID uuid = null;
        public PresentPaint(Paint paint, UUID uuid) {
            this.presentPaint = paint;
            this.uuid = uuid;
        }
    }
}
