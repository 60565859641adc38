/*
 * A check box that paints its own three states instead of the framework button. Checked draws a
 * background square with a check image. Unchecked draws the background with a smaller white
 * square. Half-checked draws a bitmap composed from five layers. onSizeChanged centres every
 * drawable on a fixed square visible area and renders that bitmap, so drawing relies on the view
 * having been sized. setChecked clears the half-checked flag, while setHalfChecked changes only
 * what is drawn and leaves the checked state alone.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lorsalix.cleanmaster.R;

public class UICheckBox extends CheckBox
{
    /**
     * The unchecked white square is 80% of the visible side.
     */
    private static final float DEFAULT_UN_CHECK_SIZE_RATE    = 0.8f;
    /**
     * Used only as (1 - 0.9), the fraction of each offset square that is inset for the inner
     * layer.
     */
    private static final float DEFAULT_HALF_CHECK_SIZE_RATE  = 0.9f;
    /**
     * The half-checked image is two overlapping squares, each shifted by 18% of the visible side.
     */
    private static final float DEFAULT_HALF_CHECK_OFFSET_RATE= 0.18f;

    private ObjectAnimator mCheckAnimator;
    private ViewGroup parentScrollableView;

    private Drawable mCheckedDrawable   = getResources().getDrawable(R.mipmap.ic_check);
    private Drawable mUncheckedDrawable = getResources().getDrawable(R.drawable.shape_rect_abs_white);
    private Drawable mBkgDrawable       = new ColorDrawable(getResources().getColor(R.color.bg_clean_checkbox));
    /**
     * Index 0 is the half-check image and 1 its light backing, both for the upper-left square.
     * Index 2 is that square's frame colour. Indexes 3 and 4 are the same pair for the lower-right
     * square.
     */
    private Drawable[] mHalfCheckedDrawable = {getResources().getDrawable(R.mipmap.ic_check_half),
                                               new ColorDrawable(getResources().getColor(R.color.color_light)),
                                               new ColorDrawable(getResources().getColor(R.color.bg_clean_checkbox)),
                                               new ColorDrawable(getResources().getColor(R.color.color_light)),
                                               new ColorDrawable(getResources().getColor(R.color.bg_clean_checkbox))};
    private Bitmap mHalfCheckedBmp;
    private Paint  mHalfCheckedPaint;

    /**
     * While true, onDraw ignores isChecked() entirely.
     */
    private boolean isHalfChecked = false;

    public UICheckBox(Context context)
    {
        super(context);
        init();
    }

    public UICheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mHalfCheckedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public UICheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void setParentScrollAble(boolean flag)
    {
        getParentScrollableView().requestDisallowInterceptTouchEvent(!flag);
    }

    private void startCheckAnimation()
    {
        if (mCheckAnimator != null && mCheckAnimator.isRunning())
            return;

        if (mCheckAnimator != null)
        {
            mCheckAnimator.cancel();
            mCheckAnimator = null;
        }

        mCheckAnimator = ObjectAnimator.ofFloat(this, "", 0, 1);

        mCheckAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {

            }
        });

        mCheckAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The event is always handled by super first. The result reports false only when a parent
        // scroll view has been set and is disabled.
        return super.dispatchTouchEvent(event) && (parentScrollableView == null || parentScrollableView.isEnabled());
    }

    public ViewGroup getParentScrollableView()
    {
        return parentScrollableView;
    }

    public boolean isHalfChecked()
    {
        return isHalfChecked;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The bounds used here are set only in onSizeChanged.
        if (!isHalfChecked)
        {
            mBkgDrawable.draw(canvas);

            if (isChecked())
                mCheckedDrawable.draw(canvas);
            else
                mUncheckedDrawable.draw(canvas);
        }
        else
        {
            canvas.drawBitmap(mHalfCheckedBmp, 0.0f, 0.0f, mHalfCheckedPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both sides come from the same dimension, so the visible area is a square centred in the
        // view.
        int visibleWidth  = getContext().getResources().getDimensionPixelOffset(R.dimen.checkbox_visible_size_22dp);
        int visibleHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.checkbox_visible_size_22dp);
        mBkgDrawable.setBounds((getWidth()-visibleWidth)/2,
                               (getHeight()-visibleHeight)/2,
                               (getWidth()+visibleWidth)/2,
                               (getHeight()+visibleHeight)/2);
        mCheckedDrawable.setBounds(mBkgDrawable.getBounds());

        // For a visible side of 66 px, the shift is 66 * 0.18 = 11.88 px.
        float differX = visibleWidth  * DEFAULT_HALF_CHECK_OFFSET_RATE;
        float differY = visibleHeight * DEFAULT_HALF_CHECK_OFFSET_RATE;

        // The upper-left square is the visible square cut back at its right and bottom by the
        // shift; for 66 px its side is about 54 px.
        Rect a1 = new Rect((getWidth()-visibleWidth)/2,
                           (getHeight()-visibleHeight)/2,
                           (int)((getWidth()+visibleWidth)/2-differX),
                           (int)((getHeight()+visibleHeight)/2-differY));

        // inset relative to the already shrunk half-check square
        float differX2 = visibleWidth * ((1.0f-DEFAULT_HALF_CHECK_OFFSET_RATE)*(1.0f-DEFAULT_HALF_CHECK_SIZE_RATE));
        float differY2 = visibleHeight * ((1.0f-DEFAULT_HALF_CHECK_OFFSET_RATE)*(1.0f-DEFAULT_HALF_CHECK_SIZE_RATE));

        // For 66 px the inset is 66 * 0.82 * 0.1 ≈ 5.4 px, so layers 0 and 1 sit inside a frame of
        // layer 2 colour.
        Rect a2 = new Rect((int)(a1.left + differX2),
                           (int)(a1.top  + differY2),
                           (int)(a1.right - differX2),
                           (int)(a1.bottom - differY2));

        mHalfCheckedDrawable[0].setBounds(a2);
        mHalfCheckedDrawable[1].setBounds(a2);
        mHalfCheckedDrawable[2].setBounds(a1);

        // The lower-right square is the visible square cut back at its left and top, so it
        // overlaps the upper-left one.
        Rect a3 = new Rect((int)((getWidth()-visibleWidth)/2 + differX),
                           (int)((getHeight()-visibleHeight)/2 + differY),
                           (getWidth()+visibleWidth)/2,
                           (getHeight()+visibleHeight)/2);

        Rect a4 = new Rect((int)(a3.left + differX2),
                           (int)(a3.top  + differY2),
                           (int)(a3.right - differX2),
                           (int)(a3.bottom - differY2));

        mHalfCheckedDrawable[3].setBounds(a4);
        mHalfCheckedDrawable[4].setBounds(a3);

        // Rebuilt at full view size on every size change, so its drawing offset of (0, 0) matches
        // the view's coordinates.
        mHalfCheckedBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mHalfCheckedBmp);
        // Drawn back to front, so the lower-right square lies beneath and the half-check image
        // ends on top.
        mHalfCheckedDrawable[4].draw(canvas);
        mHalfCheckedDrawable[3].draw(canvas);
        mHalfCheckedDrawable[2].draw(canvas);
        mHalfCheckedDrawable[1].draw(canvas);
        mHalfCheckedDrawable[0].draw(canvas);

        // For 66 px, the unchecked square is (int)(66 * 0.8) = 52 px.
        visibleWidth  = (int)(visibleWidth  * DEFAULT_UN_CHECK_SIZE_RATE);
        visibleHeight = (int)(visibleHeight * DEFAULT_UN_CHECK_SIZE_RATE);
        mUncheckedDrawable.setBounds((getWidth()-visibleWidth)/2,
                                     (getHeight()-visibleHeight)/2,
                                     (getWidth()+visibleWidth)/2,
                                     (getHeight()+visibleHeight)/2);

        invalidate();
    }

    @Override
    public void setChecked(boolean checked)
    {
        // Any call, even one that keeps the same value, leaves the half-checked state.
        super.setChecked(checked);

        isHalfChecked = false;
        invalidate();
    }

    public void setHalfChecked(boolean halfChecked)
    {
        // Leaves isChecked() unchanged, so clearing this flag shows the previous checked or
        // unchecked look again.
        isHalfChecked = halfChecked;
        invalidate();
    }

    public void setParentScrollableView(ViewGroup parentScrollableView)
    {
        // Only read by dispatchTouchEvent and getParentScrollableView; passing null turns off the
        // enabled check.
        this.parentScrollableView = parentScrollableView;
    }
}
