/*
 * Shows one child page at a time by shifting every child to i*width + mOffsetX, where mOffsetX
 * runs from 0 for the first page to -(count-1)*width for the last. Horizontal drags move mOffsetX
 * directly and are clamped to that range. On release, autoOffset animates the offset to a page
 * boundary, choosing the direction from the fling velocity or from how far the drag went. When the
 * animation ends exactly on a boundary, the page index is computed from the offset and listeners
 * are told if it changed. setSelection jumps without animation and always notifies.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.vPager;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class UIPagerLayout extends FrameLayout
{
    /**
     * A snap takes 300 ms with linear timing, however far it has to move.
     */
    private static final int   FULL_OFFSET_TIME   = 300;
    /**
     * With no fling, a page dragged more than half its width past a boundary snaps onward; a
     * shorter drag snaps back.
     */
    private static final float SHOULD_AUTO_OFFSET_WIDTH_PERCENT = 0.5f;
    /**
     * Measured in pixels per second, because onTouchEvent computes velocity over 1000 ms.
     */
    private static final int   MIN_ABS_AUTO_OFFSET_VELOCITY      = 1800;

    private float mLastMotionX;
    /**
     * Shift in pixels applied to all pages: 0 shows page 0 and -k*width shows page k.
     */
    private float mOffsetX;
    private Animation mOffsetAnimation;
    private VelocityTracker mVelocityTracker;
    private ArrayList<OnSelectChangedListener> mOnSelectChangedListeners = new ArrayList<>();

    /**
     * Stays false while a snap runs, so new touches cannot fight the animation.
     */
    private boolean mBIsTouchScrollingEnable = true;
    private int mSelection = 0;

    public UIPagerLayout(Context context)
    {
        super(context);
        init();
    }

    public UIPagerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UIPagerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs on finger up or a cancelled drag and moves mOffsetX to a page boundary over
     * FULL_OFFSET_TIME ms. It reads mVelocityTracker, so it must run before the tracker is recycled.
     */
    private void autoOffset()
    {
        if (mOffsetAnimation != null)
        {
            mOffsetAnimation.cancel();
            mOffsetAnimation = null;
        }

        // Truncated to an int so that offset % width gives the partial-page remainder, which is
        // zero or negative.
        final int offset = (int)mOffsetX;

        final float veloctiy = mVelocityTracker.getXVelocity();

        if (Math.abs(mVelocityTracker.getXVelocity()) > MIN_ABS_AUTO_OFFSET_VELOCITY)
        {
            // A fling toward before the first page, or past the last, has nothing to snap to, so
            // the offset is left as it is.
            if (offset == 0 && veloctiy > 0)
                return;

            if (offset == -(getChildCount()-1)*getWidth() && veloctiy < 0)
                return;

            mOffsetAnimation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    // Example with width 1000 and offset -1300, remainder -300: positive velocity
                    // targets -1000 (page 1), negative velocity targets -1300-700 = -2000 (page
                    // 2).
                    if (veloctiy > 0)
                        mOffsetX = offset - interpolatedTime*(offset%getWidth());
                    else
                        mOffsetX = offset - interpolatedTime*(offset%getWidth()+getWidth());
                    translatePages();
                }
            };
        }
        else
        {
            // The page is already aligned, so no animation starts and no listener fires.
            if (offset%getWidth() == 0)
                return;

            mOffsetAnimation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    // Example with width 1000: offset -1600 has remainder -600 < -500, so it snaps
                    // to -2000. Offset -1300 has remainder -300, so it snaps back to -1000.
                    if (offset%getWidth() < -SHOULD_AUTO_OFFSET_WIDTH_PERCENT*getWidth())
                        mOffsetX = offset - interpolatedTime*(offset%getWidth()+getWidth());
                    else
                        mOffsetX = offset - interpolatedTime*(offset%getWidth());
                    translatePages();
                }
            };
        }

        mOffsetAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                mBIsTouchScrollingEnable = false;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                mBIsTouchScrollingEnable = true;

                // At the end interpolatedTime is 1, so the offset lands on a multiple of width.
                // For example, -2000 / 1000 gives selection 2.
                int offset = (int)mOffsetX;

                if (offset%getWidth() == 0)
                {
                    int selection = -offset/getWidth();

                    if (selection != mSelection)
                    {
                        mSelection = selection;
                        dispatchSelectChange(mSelection);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        mOffsetAnimation.setDuration(FULL_OFFSET_TIME);
        mOffsetAnimation.setInterpolator(new LinearInterpolator());

        // Each frame calls applyTransformation, which updates mOffsetX and the child translations.
        // The Transformation is never touched, so only the children move.
        startAnimation(mOffsetAnimation);
    }

    private void dispatchSelectChange(int position)
    {
        // Listeners run in the order they were added.
        for(OnSelectChangedListener listener : mOnSelectChangedListeners)
            listener.onSelectChanged(position);
    }

    private void init()
    {
        // getWidth() is 0 before the first layout, so pages are placed on the first global layout
        // that has pages. The listener then removes itself so this runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (getChildCount() == 0)
                    return;

                // removeOnGlobalLayoutListener exists from API 16; older platforms only have the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int width = getWidth();
                int count = getChildCount();

                for (int i=0; i<count; ++i)
                    getChildAt(i).setTranslationX(i*width);

                // Applies the selection chosen before layout, now that the width is known, and
                // notifies listeners of the starting page.
                setSelection(mSelection);
            }
        });
    }

    private void translatePages()
    {
        // Reads getWidth() on every call, so each move uses the current width.
        for (int i=0; i<getChildCount(); ++i)
            getChildAt(i).setTranslationX(i*getWidth()+mOffsetX);
    }

    public void addOnSelectChangedListener(OnSelectChangedListener onSelectChangedListener)
    {
        mOnSelectChangedListeners.add(onSelectChangedListener);
    }

    public int getSelection()
    {
        return mSelection;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false drops the whole gesture while a snap animation is running.
        if (!mBIsTouchScrollingEnable)
            return false;

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:

            mLastMotionX = event.getX();

            // Created lazily, and also on MOVE, so a gesture whose DOWN was missed still gets a
            // tracker.
            if (mVelocityTracker == null)
                mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);

            break;
        case MotionEvent.ACTION_MOVE:

            if (mVelocityTracker == null)
                mVelocityTracker = VelocityTracker.obtain();

            mVelocityTracker.addMovement(event);
            mVelocityTracker.computeCurrentVelocity(1000);// 当前瞬时速度
            float moveX = event.getX() - mLastMotionX;

            // Keeps the offset within [-(count-1)*width, 0]. With 3 pages of width 1000 that is
            // -2000..0, and a move past an edge pins the offset to that edge.
            if (mOffsetX+moveX < 0 && mOffsetX+moveX > -(getChildCount()-1)*getWidth())
            {
                mOffsetX += moveX;
            }
            else
            {
                if (mOffsetX+moveX > 0)
                    mOffsetX = 0;
                if (mOffsetX+moveX < -(getChildCount()-1)*getWidth())
                    mOffsetX = -(getChildCount()-1)*getWidth();
            }

            translatePages();

            mLastMotionX = event.getX();

            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:

            // Cleared so the next gesture takes its start point from its own DOWN.
            mLastMotionX = 0.0f;
            autoOffset();

            if (mVelocityTracker != null)
            {
                mVelocityTracker.clear();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }

            break;
        }

        return true;
    }

    public void setSelection(int position)
    {
        // An empty pager always throws, because the upper bound is -1.
        if (position < 0 || position > getChildCount()-1)
            throw new IndexOutOfBoundsException("selection index must between 0 and "+String.valueOf(getChildCount()-1));

        mSelection = position;
        // Example: position 2 with width 1000 gives -2000. Before layout the width is 0, so the
        // offset is 0 until the layout listener applies the selection again.
        mOffsetX = -position*getWidth();

        translatePages();
        dispatchSelectChange(mSelection);
    }

    public interface OnSelectChangedListener
    {
        void onSelectChanged(int position);
    }
}
