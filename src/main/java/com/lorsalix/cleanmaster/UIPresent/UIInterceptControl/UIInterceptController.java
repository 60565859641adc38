/*
 * Decides, for a parent view's intercept hook, whether a touch stream has turned into a drag. DOWN
 * stores the position, and each MOVE compares its offset from the previous event against a slop of
 * 10 dp. UP or CANCEL resets the stored position. One lazily created instance is shared through
 * getInstance, so the stored position belongs to whichever gesture fed it last.
 */
package com.lorsalix.cleanmaster.UIPresent.UIInterceptControl;

import android.view.MotionEvent;

import com.lorsalix.cleanmaster.ActCmn;
import com.lorsalix.cleanmaster.AppMain;

public class UIInterceptController {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static UIInterceptController    mController;

    private float mLastMotionX = 0f;
    private float mLastMotionY = 0f;

    /**
     * Holds 10 dp converted to pixels by ActCmn.dip2px using the application instance.
     */
    private int mTouchSlop;

    public static UIInterceptController getInstance() {

        if(mController == null)
            mController = new UIInterceptController();

        return mController;
    }

    public UIInterceptController() {

        mTouchSlop = ActCmn.dip2px(AppMain.getInstance(), 10f);
    }

    public boolean doIntercept(MotionEvent ev) {

        // getAction keeps the pointer index for extra fingers, so their down and up events fall to
        // default and leave the stored position alone.
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN: {

                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // The offset is measured from the last event, not from DOWN. With a 20 px slop,
                // repeated 15 px moves never intercept, while a single 25 px jump does.
                float dx = ev.getX() - mLastMotionX;
                float dy = ev.getY() - mLastMotionY;

                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();

                // intercept once the finger moved farther than the touch slop
                return Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop;

            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                // Clearing the position means the next gesture must start with a DOWN to get a
                // real reference point.
                mLastMotionX = 0f;
                mLastMotionY = 0f;

                break;
            }

            default: {
                break;
            }
        }

        // DOWN, UP, CANCEL and any other action never intercept.
        return false;
    }
}
