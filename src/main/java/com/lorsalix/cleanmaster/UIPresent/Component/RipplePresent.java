/*
 * Draws touch feedback on the target view: a tint that fades in on touch down, and expanding
 * circles that grow from the touch point when the touch ends or leaves the view. onTouch drives
 * the gesture state, the CountDownTimers and ObjectAnimators update m_FadeAlpha and each ripple's
 * radius, and draw paints from those shared fields on each invalidate. When the first ripple in
 * mRippleAnimators ends, the view's performClick is called unless the gesture was cancelled or
 * came too soon after the last click, so the click fires only after the animation.
 */
package com.lorsalix.cleanmaster.UIPresent.Component;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.cleanmaster.UIPresent.UIPresentBase;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class RipplePresent extends UIPresentBase {

    private static final int DEFAULT_RIPPLE_DURATION = 360;
    /**
     * Window of 1200 ms within which an ending ripple does not trigger another click.
     */
    private static final int DEFAULT_AVAILABLE_CLICK_DURATION = 600 * 2;
    /**
     * Upper bound for the tint alpha on the 0 to 255 scale that Paint uses.
     */
    private static final int m_BaseAlpha = 78;

    private View mRippleView;
    /**
     * Set when the gesture left the view or was cancelled; it blocks further ripples and the click
     * at ripple end until the next ACTION_DOWN clears it.
     */
    private boolean mBIsActCanceled = false;
    /**
     * True while a ripple animator runs; both fade timers skip their ticks then, so the ripple's
     * update listener alone sets m_FadeAlpha.
     */
    private boolean mBIsRippleStarted = false;
    private CountDownTimer m_BkgFadeInTimer;
    private CountDownTimer m_BkgFadeOutTimer;
    /**
     * Scratch array reused by computeRadius for the four corner distances.
     */
    private final int[] m_Dis = new int[4];
    private int m_FadeAlpha;
    /**
     * Ripples in start order; only the one at index 0 drives the tint fade and can trigger a
     * click.
     */
    private ArrayList<RippleAnimate> mRippleAnimators = new ArrayList<>();
    private long mLastClickedTime = 0;
    /**
     * Held by draw while it reads the alpha and walks the ripple list.
     */
    private ReentrantLock m_Lock = new ReentrantLock();
    /**
     * Also sets the fade-out tick interval: the default 360 ms gives ticks every 36 ms.
     */
    private int mRippleDuration = DEFAULT_RIPPLE_DURATION;

    public RipplePresent(PresentPaint presentPaint) {
        super(presentPaint);
    }

    // Half of the distance from the touch point to the farthest corner of the view
    private int computeRadius(float inX, float inY) {
        int rippleViewWidth = mRippleView.getWidth();
        int rippleViewHeight = mRippleView.getHeight();
        m_Dis[0] = (int) Math.sqrt(Math.pow(inX, 2) + Math.pow(inY, 2));
        m_Dis[1] = (int) Math.sqrt(Math.pow(inX, 2) + Math.pow(rippleViewHeight - inY, 2));
        m_Dis[2] = (int) Math.sqrt(Math.pow(rippleViewWidth - inX, 2) + Math.pow(inY, 2));
        m_Dis[3] = (int) Math.sqrt(Math.pow(rippleViewWidth - inX, 2) + Math.pow(rippleViewHeight - inY, 2));
        // For a 200 x 100 view touched at (50, 20) the corner distances are 53, 94, 151 and 170,
        // so the radius is 85.
        return Math.max(m_Dis[0], Math.max(m_Dis[1], Math.max(m_Dis[2], m_Dis[3]))) / 2;
    }

    private void fadeInBkgAnimate() {
        // The opposite timer is cancelled first so the two never change the alpha at the same
        // time.
        if (m_BkgFadeOutTimer != null) {
            m_BkgFadeOutTimer.cancel();
            m_BkgFadeOutTimer = null;
        }

        // Long.MAX_VALUE keeps the timer ticking until cancelled; every 12 ms the alpha rises by
        // 30, so from 0 it goes 30, 60 and caps at 78 on the third tick.
        m_BkgFadeInTimer = new CountDownTimer(Long.MAX_VALUE, 12) {
            @Override
            public void onTick(long l) {
                if (mBIsRippleStarted) return;
                m_FadeAlpha = (m_FadeAlpha + 30) >= m_BaseAlpha ? m_BaseAlpha : (m_FadeAlpha + 30);
                mRippleView.postInvalidate();
            }

            @Override
            public void onFinish() {

            }
        };
        m_BkgFadeInTimer.start();
    }

    private void fadeOutBkgAnimate() {
        if (m_BkgFadeInTimer != null) {
            m_BkgFadeInTimer.cancel();
            m_BkgFadeInTimer = null;
        }
        // Steps the alpha down by 10 per tick until 0; a full 78 needs eight ticks, about 288 ms
        // at the default duration.
        m_BkgFadeOutTimer = new CountDownTimer(Long.MAX_VALUE, mRippleDuration / 10) {
            @Override
            public void onTick(long l) {
                if (mBIsRippleStarted) return;
                m_FadeAlpha = (m_FadeAlpha - 10) <= 0 ? 0 : (m_FadeAlpha - 10);
                mRippleView.postInvalidate();
            }

            @Override
            public void onFinish() {

            }
        };
        m_BkgFadeOutTimer.start();
    }

    /**
     * Stops both tint timers; running ripple animators are left alone.
     */
    public void cancleTimer() {
        if (m_BkgFadeInTimer != null) {
            m_BkgFadeInTimer.cancel();
            m_BkgFadeInTimer = null;
        }

        if (m_BkgFadeOutTimer != null) {
            m_BkgFadeOutTimer.cancel();
            m_BkgFadeOutTimer = null;
        }
    }

    /**
     * Returns true when the recorded click time is at most 1200 ms ago; otherwise records now as
     * the click time and returns false.
     */
    private boolean isFastClick() {
        if ((System.currentTimeMillis() - mLastClickedTime) <= DEFAULT_AVAILABLE_CLICK_DURATION) {
            return true;
        } else {
            mLastClickedTime = System.currentTimeMillis();
            return false;
        }
    }

    private void rippleAnimate(PointF pointF, int r) {
        // Starting the fade-out also cancels the fade-in, so the tint stops rising once a ripple
        // is launched.
        fadeOutBkgAnimate();

        // Animates the radius from 0 to r over mRippleDuration; draw and the listener read the
        // current value back through getAnimatedValue.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "", 0.0f, r);

        animator.setDuration(mRippleDuration);
        final RippleAnimate ripple = new RippleAnimate(animator, pointF, r);
        mRippleAnimators.add(ripple);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // Captures the tint alpha when this ripple is created, so its fade runs linearly from
            // that value.
            private int startAlpha = m_FadeAlpha;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Only the oldest ripple fades the tint: at half the radius the alpha is half of
                // startAlpha, and at the full radius it is 0.
                if (mRippleAnimators.indexOf(ripple) == 0) {
                    float p = (float) valueAnimator.getAnimatedValue() / r;
                    m_FadeAlpha = (int) (startAlpha * (1.0f - p));
                    mRippleView.postInvalidate();
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mBIsRippleStarted = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Cancels and drops each ripple after index 0, leaving only the ripple at index 0
                // in the list.
                for (int i = 0; i < mRippleAnimators.size(); ++i) {
                    if (i != 0) {
                        RippleAnimate anitmate = mRippleAnimators.get(i);
                        if (anitmate != null) {
                            anitmate.animator.cancel();
                            mRippleAnimators.remove(anitmate);
                            // The next ripple has moved into this index.
                            --i;
                        }
                    }
                }
                // A click fires only for the ripple still first after that pruning, only if the
                // gesture stayed inside the view, and only when the last click is over 1200 ms
                // old.
                if (mRippleAnimators.indexOf(ripple) == 0) {
                    if(!mBIsActCanceled && !isFastClick()) {
                        mLastClickedTime = System.currentTimeMillis();
                        mRippleView.performClick();
                    }
                }
                ripple.animator.cancel();
                mRippleAnimators.remove(ripple);
                // Lets the tint timers resume ticking now that no ripple owns the alpha.
                mBIsRippleStarted = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mBIsRippleStarted = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                mBIsRippleStarted = true;
            }
        });
        animator.start();
    }

    @Override
    public boolean draw(Canvas canvas) {
        Paint presentPaint = getPresentPaint().presentPaint;
        // Without a Paint nothing is drawn, and false reports that to the caller.
        if(presentPaint == null) return false;

        m_Lock.lock();
        // The tint covers the whole canvas at m_FadeAlpha before the circles are drawn on top.
        presentPaint.setAlpha(m_FadeAlpha);
        canvas.drawPaint(presentPaint);
        if (mRippleAnimators.size() > 0) {
            for (RippleAnimate ripple : mRippleAnimators) {
                ObjectAnimator animator = ripple.animator;
                PointF pointF = ripple.pointF;
                int r = ripple.radius;
                // Each circle keeps alpha 85 for the first half of its growth, then falls linearly
                // from about 42 at half radius to 0 at full radius; for r = 100 and a current
                // value of 75 the alpha is 21.
                if ((float) animator.getAnimatedValue() >= 0.5f * r) {
                    float p = ((Float) animator.getAnimatedValue()) / (float) r;
                    presentPaint.setAlpha((int) (85.8f * (1.0f - p)));
                } else {
                    presentPaint.setAlpha(100 * 850 / 1000);
                }
                canvas.drawCircle(pointF.x, pointF.y, (float) animator.getAnimatedValue(), presentPaint);
            }
        }
        m_Lock.unlock();
        return true;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // The target view is fetched from the container once and cached; if it is still null the
        // event is not handled.
        if(mRippleView == null) mRippleView = getCtn().getTargetView();
        if(mRippleView == null) return false;

        float centerX;
        float centerY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touch down starts the tint rising and opens a new gesture.
                fadeInBkgAnimate();
                mBIsActCanceled = false;
                break;
            // Lifting inside the view starts the ripple whose end performs the click.
            case MotionEvent.ACTION_UP:
                if (!mBIsActCanceled) {
                    centerX = event.getX();
                    centerY = event.getY();
                    rippleAnimate(new PointF(centerX, centerY), computeRadius(centerX, centerY));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mBIsActCanceled) break;
                Rect r = new Rect();
                mRippleView.getGlobalVisibleRect(r);
                // Raw screen coordinates are compared with the view's on-screen rectangle; the
                // first move outside starts a closing ripple and marks the gesture cancelled, so
                // that ripple ends without a click.
                if (!r.contains((int) event.getRawX(), (int) event.getRawY())) {
                    centerX = event.getX();
                    centerY = event.getY();
                    rippleAnimate(new PointF(centerX, centerY), computeRadius(centerX, centerY));
                    mBIsActCanceled = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mBIsActCanceled) break;
                // Unlike the other cases, the view's position is subtracted from the event
                // coordinates here before the ripple starts.
                centerX = event.getX() - mRippleView.getX();
                centerY = event.getY() - mRippleView.getY();
                rippleAnimate(new PointF(centerX, centerY), computeRadius(centerX, centerY));
                mBIsActCanceled = true;
                break;
        }
        return true;
    }

    /**
     * Read when each ripple and each fade-out timer is created, so a change affects only later
     * ones.
     */
    public void setRippleDuration(int rippleDuration){
        this.mRippleDuration = rippleDuration;
    }

    /**
     * One running ripple: the animator supplies the current radius, pointF the center in view
     * coordinates, and radius the final size used to scale alpha.
     */
    public class RippleAnimate {
        public ObjectAnimator animator;
        public PointF pointF;
        public Integer radius;

        public RippleAnimate(ObjectAnimator animator, PointF pointF, Integer radius) {
            this.animator = animator;
            this.pointF = pointF;
            this.radius = radius;
        }
    }
}
