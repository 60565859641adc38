/*
 * Lays out a thin coloured bar as child 0 across the top and the content as child 1 below it,
 * placing both by hand in onLayout. setTabDesc must run first with the width and tab count: it
 * sets the bar width to width / count, inserts the bar and hooks the content's touch listener.
 * Horizontal drags are intercepted from the children and move the bar against the finger, scaled
 * by 1 / count. On release an Animation slides it to a tab boundary chosen by velocity or
 * position, and on end checkIndex records the new index and notifies callbacks. checkIndex also
 * jumps the bar directly, and a reentrant lock guards the offset and index across touch handling,
 * animation frames and checkIndex.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.lorsalix.cleanmaster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 带可滑动指示条的Tab布局，手势滑动后指示条以动画移动到对应位置
 */
public class UITabStripLayout extends LinearLayout {
    /////////////////////////////////////////
    // Constant Definitions
    /////////////////////////////////////////

    private static final int TOUCH_STATE_NO_INTERCEPT = 1;
    /**
     * INTERCEPT is set in onInterceptTouchEvent once horizontal movement wins; down, up and cancel
     * reset it to NO_INTERCEPT.
     */
    private static final int TOUCH_STATE_INTERCEPT = -1;

    /**
     * 判断是否按速度自动切换的x轴滑动速度阈值
     */
    private static final int MIN_ABS_AUTO_OFFSET_VELOCITY = 1800;

    /**
     * 应该自动划动的宽度百分比 (以当前slide宽度为基准)
     */
    private static final float SHOULD_AUTO_OFFSET_WIDTH_PERCENT = 0.6f;

    /**
     * 完全移动至对应位置时间
     * 200ms
     */
    private static final int FULL_OFFSET_TIME = 200;

    /////////////////////////////////////////
    // Member Variables
    /////////////////////////////////////////
    /**
     * slide bar 偏移值
     */
    private float mDividerOffset = 0;

    /**
     * 动画需要移动的距离
     */
    private float mDividerAbsOffset = 0;

    /**
     * slide bar 颜色值(R.color)
     */
    private int mDividerColor = R.color.main_yellow;

    /**
     * slide bar 高度
     */
    private float mDividerHeight = getResources().getDimensionPixelOffset(R.dimen.bold_divider_height) ;

    /**
     * slide bar 宽度 : 布局宽度值 / tab个数
     */
    private float mDividerWidth;

    /**
     * slide bar 偏移动画
     */
    private Animation mOffsetAnimation;

    /**
     * 顶部tab个数
     */
    private int mTabCount;

    /**
     * 布局宽度值
     */
    private int mLayoutWidth;

    /**
     * 上次触摸的x坐标
     */
    private float mLastMotionX;

    /**
     * 上次触摸的y坐标
     */
    private float mLastMotionY;

    /**
     * 最小可用的滑动值
     */
    private float mMinAvailableOffset = 10;

    /**
     * 滑动的x轴偏移值,若大于mMinAvailableOffset则拦截触摸事件
     */
    private float mXOffset;

    /**
     * 滑动的y轴偏移值,如果该值大于x轴偏移值，则不拦截，兼容垂直方向的滑动
     */
    private float mYOffset;

    /**
     * 当前所在的位置
     */
    private int mCurIndex;

    private int mTouchState;

    /**
     * Collects drag movement so the release can read x velocity in pixels per second.
     */
    private VelocityTracker mVelocityTracker;

    private List<CheckIndexChangeCallBack> callBacks = new ArrayList<>();

    /**
     * Reentrant, so checkIndex can take it again from onAnimationEnd, which already holds it.
     */
    private ReentrantLock mLock = new ReentrantLock();

    public UITabStripLayout(Context context) {
        super(context);
        init();
    }

    public UITabStripLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /////////////////////////////////////////
    // Private Method
    /////////////////////////////////////////
    private void init() {
        // onLayout places the children itself; the orientation matters for LinearLayout's
        // measuring.
        setOrientation(LinearLayout.VERTICAL);
    }

    private void releasemVelocityTracker(){
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /////////////////////////////////////////
    // public Method
    /////////////////////////////////////////

    public void addIndexChangeCallBack(CheckIndexChangeCallBack callBack) {
        callBacks.add(callBack);
    }

    /**
     * 点击选择index调用
     *
     * @param index
     */
    public void checkIndex(int index) {
        // Nothing happens when the index is unchanged; otherwise, with 360 px tabs, index 2 puts
        // the bar at 720. Callbacks run before mCurIndex is stored, so getCurIndex still returns
        // the old index during them.
        mLock.lock();
        if (mCurIndex != index) {
            mDividerOffset = index * mDividerWidth;

            dividerLayout();
            dispatchIndexCallBack(index);
            mCurIndex = index;
        }
        mLock.unlock();
    }

    public void dispatchIndexCallBack(int index) {
        // When reached from checkIndex, callbacks run with the lock held.
        for (CheckIndexChangeCallBack callBack : callBacks) {
            callBack.onIndexChecked(index);
        }
    }

    /**
     * 按当前偏移值布局slide bar
     */
    public void dividerLayout() {
        // Float values are truncated: offset 365.7 with width 360 lays the bar from 365 to 725,
        // mDividerHeight tall, at the top.
        getChildAt(0).layout((int) mDividerOffset,
                0,
                (int) (mDividerOffset + mDividerWidth),
                (int) (mDividerHeight));
    }

    public int getCurIndex() {
        return mCurIndex;
    }

    public int getDividerColor() {
        return mDividerColor;
    }

    /**
     * LayoutInflater 后，立即调用该方法
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // getWidth is 0 before the first layout; setTabDesc overwrites this value.
        mLayoutWidth = getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                mTouchState = TOUCH_STATE_NO_INTERCEPT;
                // An intercepted gesture ends in onTouchEvent, so its totals are cleared here.
                mXOffset = 0;
                mYOffset = 0;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_NO_INTERCEPT;

                mLastMotionX = 0;
                mLastMotionY = 0;
                mXOffset = 0;
                mYOffset = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                // Only moves more horizontal than vertical add to the totals; with the default 10
                // px, steps of (6, 2) and (6, 1) total 12 against 3 and switch to intercepting on
                // the second.
                if (Math.abs(ev.getX() - mLastMotionX) > Math.abs(ev.getY() - mLastMotionY)) {
                    mXOffset += ev.getX() - mLastMotionX;
                    mYOffset += ev.getY() - mLastMotionY;
                    if (Math.abs(mXOffset) > Math.abs(mYOffset) && Math.abs(mXOffset) > mMinAvailableOffset)
                        mTouchState = TOUCH_STATE_INTERCEPT;
                }

                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                break;
        }

        // Once this returns true the children get a cancel and the rest of the gesture goes to
        // onTouchEvent, whose first delta starts from the mLastMotionX stored here.
        return ev.getAction() == MotionEvent.ACTION_MOVE && mTouchState == TOUCH_STATE_INTERCEPT;
    }

    /**
     * slide bar 放在顶部，内容View放在其下方
     * @param changed
     * @param l
     * @param t
     * @param r
     * @param b
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bounds passed in are ignored: the bar goes at the top and child 1 fills from the
        // bar's height to the bottom; children past index 1 are not laid out.
        if (getChildCount() == 1) {
            dividerLayout();
        }

        if (getChildCount() > 1) {
            dividerLayout();
            getChildAt(1).layout(0, (int) mDividerHeight, getWidth(), getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Until setTabDesc sets a positive count, touches are declined.
        if (mTabCount <= 0)
            return false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(ev);

                // Claiming the down keeps the rest of the gesture coming here when no child took
                // it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }

                mVelocityTracker.addMovement(ev);
                mVelocityTracker.computeCurrentVelocity(1000);

                mLock.lock();
                // The bar moves against the finger by delta / count, kept within [0, (count - 1) *
                // width]: with 3 tabs of 360 px at offset 360, a 90 px rightward move gives 330.
                if (mDividerOffset - (ev.getX() - mLastMotionX) / mTabCount > (mTabCount - 1) * mDividerWidth)
                    mDividerOffset = (mTabCount - 1) * mDividerWidth;
                else if (mDividerOffset - (ev.getX() - mLastMotionX) / mTabCount < 0)
                    mDividerOffset = 0;
                else
                    mDividerOffset -= (ev.getX() - mLastMotionX) / mTabCount;
                mLastMotionX = ev.getX();

                dividerLayout();
                mLock.unlock();

                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // tindex is the tab whose slot holds the bar and remainder how far past that
                // slot's left edge it is: offset 500 with 360 px tabs gives tindex 1 and remainder
                // 140.
                final int curX = (int) mDividerOffset;
                final float curF = curX;
                final int tindex = (int) (curF / mDividerWidth);
                final int remainder = (int) (curF % mDividerWidth);

                // A tracker is obtained when missing so the velocity read below has an object.
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }

                final float velocityX = mVelocityTracker.getXVelocity();

                // 已在第一项或最后一项且继续向边界外滑动时，不处理
                if (curX == 0 && (mXOffset > 0 || velocityX > 0))
                    return false;
                if (curF == (mTabCount - 1) * mDividerWidth && (mXOffset < 0 || velocityX < 0))
                    return false;

                // A still running settle animation is cancelled before the new one replaces it.
                if (mOffsetAnimation != null) {
                    mOffsetAnimation.cancel();
                    mOffsetAnimation = null;
                }

                // Distance used for the duration: fast leftward goes to the next slot (width -
                // remainder), fast rightward back to tindex (remainder), otherwise back when
                // remainder is under 0.4 of the width; 140 of 360 is under 144, so 140.
                mDividerAbsOffset = velocityX < -MIN_ABS_AUTO_OFFSET_VELOCITY ?
                        Math.abs(mDividerWidth - remainder) :
                        velocityX > MIN_ABS_AUTO_OFFSET_VELOCITY ?
                                Math.abs(remainder) :
                                remainder < mDividerWidth * (1 - SHOULD_AUTO_OFFSET_WIDTH_PERCENT) ?
                                        Math.abs(remainder) :
                                        Math.abs(mDividerWidth - remainder);

                mOffsetAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        mLock.lock();
                        // The bar moves to slot tindex + 1 when released fast leftward or, unless
                        // fast rightward, when remainder reaches 0.4 of the width after a net
                        // rightward drag (0.6 otherwise); else it returns to tindex. With 360 px,
                        // remainder 140 and a net leftward drag it returns, and halfway gives 360
                        // + 70 = 430.
                        mDividerOffset = (int) (velocityX < -MIN_ABS_AUTO_OFFSET_VELOCITY ||
                                !(velocityX > MIN_ABS_AUTO_OFFSET_VELOCITY) &&
                                (mXOffset > 0 ?
                                        !(remainder < mDividerWidth * (1 - SHOULD_AUTO_OFFSET_WIDTH_PERCENT)) :
                                        !(remainder < mDividerWidth * SHOULD_AUTO_OFFSET_WIDTH_PERCENT)) ?
                                tindex * mDividerWidth + remainder * (1 - interpolatedTime) + mDividerWidth * interpolatedTime :
                                tindex * mDividerWidth + remainder * (1 - interpolatedTime));

                        dividerLayout();
                        mLock.unlock();
                    }
                };

                mOffsetAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLock.lock();
                        // The index comes from the final offset: 720 with 360 px tabs is 2. A new
                        // index makes checkIndex snap the bar to exactly index * width; an
                        // unchanged one leaves the animated value.
                        int index = (int) (mDividerOffset / mDividerWidth);

                        // 索引不一样的话
                        if (index != mCurIndex) {
                            checkIndex(index);

                            mDividerAbsOffset = 0;
                        }
                        mLock.unlock();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mOffsetAnimation.setInterpolator(new LinearInterpolator());

                // Duration scales with the distance: 140 of 360 px gives (int)(200 * 140 / 360) =
                // 77 ms.
                final int duration = (int) (FULL_OFFSET_TIME * mDividerAbsOffset / mDividerWidth);
                mOffsetAnimation.setDuration(duration);

                // The animation transforms nothing itself; its frames only update the offset and
                // re-lay out the bar.
                startAnimation(mOffsetAnimation);

                releasemVelocityTracker();
                return true;
        }

        // Other actions are claimed as well.
        return true;
    }

    /**
     * 设置Divider颜色
     *
     * @param color
     */
    public void setDividerColor(int color) {
        // The value is a colour resource id; the bar is recoloured only when bar and content both
        // exist, otherwise it is used when setTabDesc creates the bar.
        mDividerColor = color;

        if (getChildCount() > 1) {
            View child = getChildAt(0);
            ColorDrawable drawable =
                    new ColorDrawable(getResources().getColor(mDividerColor));
            child.setBackgroundDrawable(drawable);
            childDrawableStateChanged(child);
        }
    }

    /**
     *
     * @param dividerHeight 设置divider height
     */
    public void setDividerHeight(int dividerHeight)
    {
        // Takes effect at the next layout of the bar; an existing bar's LayoutParams keep the
        // height they were given.
        mDividerHeight = dividerHeight;
    }

    public void setMinAvailableOffset(float mMinAvailableOffset) {
        // Horizontal distance in pixels a drag must exceed before it is intercepted.
        this.mMinAvailableOffset = mMinAvailableOffset;
    }

    /**
     * 设置布局宽度和tab个数，并添加slide bar
     *
     * @param width
     * @param tabCount
     * @return self TabStripLayout
     */
    public UITabStripLayout setTabDesc(int width, int tabCount) {
        mLayoutWidth = width;
        mTabCount = tabCount;
        // Integer division before the float store: 1000 px over 3 tabs gives 333. Each call
        // inserts a new bar at index 0, pushing the content to index 1.
        mDividerWidth = width / tabCount;
        
        if (tabCount > 0) {
            View child = new View(getContext());
            ColorDrawable drawable =
                    new ColorDrawable(getResources().getColor(mDividerColor));

            child.setLayoutParams(new LayoutParams(mLayoutWidth / tabCount, (int) mDividerHeight));
            child.setBackgroundDrawable(drawable);

            addView(child, 0);

            final View tabContent = getChildAt(1);
            // When reached, downs are consumed here so the content keeps the gesture and this
            // layout sees it only through interception; moves fall to the content's own handling,
            // and ups and cancels do too for an AdapterView but are consumed otherwise.
            tabContent.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (tabContent instanceof ViewGroup) {
                                if (tabContent instanceof AdapterView) {

                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (tabContent instanceof ViewGroup) {
                                if (tabContent instanceof AdapterView) {
                                    return false;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            return false;
                    }

                    return true;
                }
            });
        }

        // Returned so calls can be chained.
        return this;
    }

    /////////////////////////////////////////
    // Interface
    /////////////////////////////////////////

    /**
     * tab index 变换回调
     */
    public interface CheckIndexChangeCallBack {
        /**
         * Receives the new index; getCurIndex still returns the previous one during the call.
         */
        void onIndexChecked(int index);
    }
}
