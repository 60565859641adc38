/*
 * Draws a ring progress indicator. onDraw splits the circle into a progress arc in the secondary
 * color and a remainder arc in the primary color, both measured from mStartDegree, and leaves
 * mOverlookDegree of the ring undrawn. Most setters store a value and call invalidate, so the next
 * onDraw uses it. setProgress also notifies the listener. updateProgressAnimator drives
 * setProgress through an ObjectAnimator, and cancelProgressAnimator stops it.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lorsalix.cleanmaster.R;

public class UICircleProgressBar extends View {

    private final int DEFAULT_ANIMATOR_TEST_DURATION = 1500;
    private final int NONE_OVERLOOK_DEGREE = 0; // 不忽略
    /**
     * Canvas arc angles start at 3 o'clock and grow clockwise, so 90 puts the start of the arcs at
     * the bottom.
     */
    private final int DEFAULT_START_DEGREE = 90; // 底部
    private final int DEFAULT_EXTREME = 360; // 整圆角度
    private final int DEFAULT_MAX = 10000; // 进度的默认最大值

    private Paint mPaint;
    private RectF mRectF;
    private ProgressChangeListener mProgressChangeListener;

    private int progress=6500;
    private int mMax=DEFAULT_MAX;
    private int mBoarderWidth=6; // 边框宽度
    private int mSecondaryBoardColor=getResources().getColor(R.color.colorPrimary); // 次边框颜色（表示进度的边框）
    private int mPrimaryBoardColor=getResources().getColor(R.color.main_gray); // 主边框颜色 （环的边框）
    /**
     * Degrees of the ring that are never drawn. The value is taken off the 360 used to scale
     * progress, and off the remainder arc's sweep.
     */
    private int mOverlookDegree=NONE_OVERLOOK_DEGREE; // 忽略角度
    private int mStartDegree=DEFAULT_START_DEGREE;
    private ObjectAnimator mUpdateAnimator;

    public interface ProgressChangeListener {
        void onChange(int progress);
    }
    public UICircleProgressBar(Context context) {
        super(context);
        init();
    }

    public UICircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UICircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    // 初始化
    private void init() {
        // A no-op default lets setProgress call onChange without checking for a listener.
        mProgressChangeListener = new ProgressChangeListener() {
            @Override
            public void onChange(int progress) {

            }
        };

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mRectF = new RectF();

    }

    // 关闭当前动画
    public void cancelProgressAnimator() {
        if (isUpdateAnimatorRunning()) {
            // Clearing the field makes isUpdateAnimatorRunning false, so the next
            // updateProgressAnimator builds a fresh animator.
            mUpdateAnimator.cancel();
            mUpdateAnimator = null;
        }
    }

    // 返回边框宽度
    public int getBoraderWidth() {
        return mBoarderWidth;
    }

    // 返回进度最大值
    public int getMax() {
        return mMax;
    }

    // 返回忽略部分角度
    public int getOverlookDegree() {
        return mOverlookDegree;
    }

    // 返回主边框颜色
    public int getPrimaryBoardColor() {
        return mPrimaryBoardColor;
    }

    // 返回当前进度
    public int getProgress() {
        return progress;
    }

    // 返回控件进度变化监听器
    public ProgressChangeListener getProgressChangeListener() {
        return mProgressChangeListener;
    }

    // 返回次边框颜色
    public int getSecondaryBoardColor() {
        return mSecondaryBoardColor;
    }

    // 返回开始角度
    public int getStartDegree() {
        return mStartDegree;
    }

    // 返回 控件的进度更新动画 是否在运行
    public boolean isUpdateAnimatorRunning() {
        return mUpdateAnimator != null && mUpdateAnimator.isRunning();
    }

    // 绘制
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setStrokeWidth(mBoarderWidth);
        // The radius is half the shorter side minus the stroke width, which keeps the stroke
        // inside the view. Example: a 200x300 view with width 6 gives 100 - 6 = 94.
        int radius = (int)(Math.min(getWidth(),getHeight()) / 2F - mBoarderWidth);
        float x = getWidth() / 2F;
        float y = getHeight() / 2F;
        mRectF.set(x - radius, y - radius, x + radius, y + radius);

        // The progress fraction is first turned into whole degrees, then scaled to the visible
        // part of the ring. Example: 6500/10000 gives 234; with overlook 0 that stays 234, and
        // with overlook 60 it becomes 300/360 * 234 = 195.
        int degree = (int) ((DEFAULT_EXTREME - mOverlookDegree) / 360F * (int) (360F * progress / mMax));

        // 进度绘制
        mPaint.setColor(mSecondaryBoardColor);

        // Each arc is drawn into its own offscreen layer, which the matching restore() composites
        // back onto the canvas.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawArc(mRectF, mStartDegree, degree, false, mPaint);
        canvas.restore();
        // 进度剩余绘制
        mPaint.setColor(mPrimaryBoardColor);
        canvas.saveLayer(0, 0, getWidth(), getHeight(), mPaint, Canvas.ALL_SAVE_FLAG);
        // The remainder begins where the progress arc ends and covers what is left of the visible
        // ring. Example: 360 - 234 - 0 = 126 degrees.
        canvas.drawArc(mRectF, mStartDegree + degree, DEFAULT_EXTREME - degree - mOverlookDegree, false, mPaint);
        canvas.restore();

    }

    // 设置边框宽度
    public void setBoraderWidth(int bw) {
        mBoarderWidth = bw;
        invalidate();
    }

    // 设置进度最大值
    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    // 设置忽略部分角度
    public void setOverlookDegree(int degree) {
        mOverlookDegree = degree;
        invalidate();
    }

    // 设置主边框颜色
    public void setPrimaryBoardColor(int color) {
        mPrimaryBoardColor = color;
        invalidate();
    }

    // 设置当前进度
    public void setProgress(int progress) {
        this.progress = progress;
        // The listener runs on every call, including each frame of the update animator.
        mProgressChangeListener.onChange(progress);
        invalidate();
    }

    // 设置控件进度变化监听器
    public void setProgressChangeListener(ProgressChangeListener listener) {
        mProgressChangeListener = listener;
    }

    // 设置次边框颜色
    public void setSecondaryBoardColor(int color) {
        mSecondaryBoardColor = color;
        invalidate();
    }

    // 设置开始角度
    public void setStartDegree(int degree) {
        mStartDegree = degree;
        invalidate();
    }

    // 设置当前进度值动画 (数值会从 当前值->0->max->当前值) 如果正在跑则不执行
    public void updateProgressAnimator() {

        // A running animator makes this call a no-op. A finished one is discarded and rebuilt, so
        // repeated calls replay the sweep.
        if (mUpdateAnimator != null) {
            if (mUpdateAnimator.isRunning()) {
                return;
            } else {
                mUpdateAnimator.cancel();
                mUpdateAnimator = null;
            }
        }

        int now = getProgress();
        // ObjectAnimator writes the "progress" property through setProgress, so each frame redraws
        // and notifies the listener. Example: with progress 6500 and max 10000, the value runs
        // 6500 to 0 to 10000 to 6500 over 1500 ms.
        mUpdateAnimator = ObjectAnimator.ofInt(this, "progress", now, 0, getMax(), now);
        mUpdateAnimator.setDuration(DEFAULT_ANIMATOR_TEST_DURATION);
        mUpdateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mUpdateAnimator.start();

    }

}
