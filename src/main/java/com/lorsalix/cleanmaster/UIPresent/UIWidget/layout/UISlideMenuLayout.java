/*
 * Slides a drawer (child 2) over the content from the left, with child 1 as a shade whose alpha
 * follows how far the drawer is open. The position lives in mDrawerOffset, from minus the drawer
 * width (closed) to 0 (fully open). Each change of it is applied as translationX, reported to the
 * callbacks as a fraction and mirrored in the shade's alpha. dispatchTouchEvent drives drags: a
 * down near the left edge while closed starts one, moves add the finger's x delta clamped to that
 * range, and the up hands off to moveToggleDrawer, which animates to open or closed.
 * onFinishInflate must have found the children before the first global layout, where the drawer is
 * sized once and reset to closed; clickToggleDrawer builds the same kind of animation for taps.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.layout;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.lorsalix.cleanmaster.ActCmn;

import java.util.ArrayList;

public class UISlideMenuLayout extends FrameLayout {

    /**
     * 侧滑菜单宽度 占布局宽度的比例
     */
    private static final float DEFAULT_DRAWER_WIDTH_RATE = 0.7805f;

    /**
     * 默认的侧滑动画插值器
     */
    public static final Interpolator DEFAULT_INTERPOLATOR = new Interpolator() {
        // Computes 1 + (t - 1)^5, so it starts fast and eases into the end: t = 0 gives 0, t = 0.5
        // gives 0.96875, t = 1 gives 1.
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    /**
     * 手动侧滑 move阈值（占侧滑菜单宽度的比例）
     */
    private static final float MOVE_TOGGLE_RATE = 0.6f;

    /**
     * 判断是否按速度自动展开/收起的x轴滑动速度阈值
     */
    private static final int MIN_ABS_AUTO_OFFSET_VELOCITY = 1200;

    /**
     * SCROLLING is set only by a down in the left edge strip while closed; while it holds, moves
     * drag the drawer even though it is not yet visible, and every up puts it back to REST.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * X of the last down, truncated to int; on up and move it tells whether the gesture began
     * inside or outside the drawer's width.
     */
    private int mTouchDownX = 0;

    /**
     * 侧滑菜单
     */
    private View mDrawerView;

    /**
     * Child 1; its alpha runs from 0 with the drawer closed to 1 with it fully open.
     */
    private View mShaderView;

    /**
     * 侧滑菜单动画
     */
    private ObjectAnimator mToggleAnimator;

    /**
     * 滑动状态 REST | SCROLLING(滑动中)
     */
    private int mTouchState = TOUCH_STATE_REST;

    /**
     * 侧滑进度回调
     */
    private ArrayList<DrawerToggleCallBack> mCallBacks;

    /**
     * 速度追踪器
     */
    private VelocityTracker mVelocityTracker;

    /**
     * 上次触摸的x坐标
     */
    private float mLastMotionX = 0;


    /**
     * 默认侧滑动画 执行时长
     */
    private int DEFAULT_TOGGLE_DURATION = 420;

    /**
     * Duration in ms shared by the drag-release and the click animations.
     */
    private int mToggleDuration = DEFAULT_TOGGLE_DURATION;

    /**
     * 开启侧滑动作 手势边距 默认是视view左侧16 dp的边界值
     * 仅限侧滑菜单不可见状态下，有效
     */
    private final int EDGE_OFFSET = ActCmn.dip2px(getContext(), 16);

    /**
     * Fed every event at the top of dispatchTouchEvent; a single tap right of an open drawer
     * starts the close animation.
     */
    private GestureDetector mOutsideClickGDetector;

    /**
     * 侧滑菜单偏移量
     */
    private int mDrawerOffset;

    /////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////

    public UISlideMenuLayout(Context context) {
        super(context);
        // The list has to exist before init, because the layout listener set there calls
        // resetDrawerLayout, which dispatches to it.
        this.mCallBacks = new ArrayList<>();
        init();
    }

    public UISlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mCallBacks = new ArrayList<>();
        init();
    }

    public UISlideMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mCallBacks = new ArrayList<>();
        init();
    }

    /////////////////////////////////////////
    // private Method
    /////////////////////////////////////////

    private void findViews() {
        // Children are taken by index, so the layout needs at least three; the drawer is last and
        // so drawn above the shade and child 0.
        this.mDrawerView = getChildAt(2);
        this.mShaderView = getChildAt(1);
    }

    /**
     * 侧滑动作扩展
     */
    private void init() {
        // Fires on the first global layout, when the width is known, and removes itself so the
        // sizing runs only once; API 16 and up use the newer removal method.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // 设置侧滑菜单宽度
                LayoutParams layoutParams = (LayoutParams) mDrawerView.getLayoutParams();
                // A 1080 px wide layout gives (int)(1080 * 0.7805) = 842 px.
                layoutParams.width = (int) (UISlideMenuLayout.this.getWidth() * DEFAULT_DRAWER_WIDTH_RATE);
                updateViewLayout(mDrawerView, layoutParams);
                // The drawer takes that width at once, so the reset below reads it, not the old one.
                mDrawerView.layout(mDrawerView.getLeft(), mDrawerView.getTop(), mDrawerView.getLeft() + layoutParams.width, mDrawerView.getBottom());

                // 重置侧滑菜单布局
                resetDrawerLayout();
                // After the reset the offset equals minus the width, so the alpha is 1 - 1 = 0 and
                // the shade starts invisible.
                updateContentAlpha();
            }
        });

        // 监听侧滑菜单外部的单击
        this.mOutsideClickGDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The drawer is visible here, so the toggle animation it starts always closes it.
                if (e.getX() > mDrawerView.getWidth() && isDrawerVisible()){
                    clickToggleDrawer().start();
                }
                return true;
            }
        });
    }
    /**
     * 手势松开后触发的移动动画，根据速度和偏移决定展开或收起
     */
    private void moveToggleDrawer() {
        // Any running animation is cancelled first so two animators never write the offset at
        // once.
        if (mToggleAnimator != null) {
            mToggleAnimator.cancel();
            mToggleAnimator = null;
        }

        // 速度足够时按速度方向，否则按当前偏移是否超过阈值决定展开或收起
        mToggleAnimator = ObjectAnimator.ofInt(this, "",
                (mVelocityTracker != null ?
                        Math.abs(mVelocityTracker.getXVelocity()) < MIN_ABS_AUTO_OFFSET_VELOCITY ?
                                (mDrawerOffset >= -mDrawerView.getWidth() * MOVE_TOGGLE_RATE ?
                                        new int[]{mDrawerOffset, 0} :
                                        new int[]{mDrawerOffset, -mDrawerView.getWidth()}) :
                                (mVelocityTracker.getXVelocity() > 0 ?
                                        new int[]{mDrawerOffset, 0} :
                                        new int[]{mDrawerOffset, -mDrawerView.getWidth()}) :
                        (mDrawerOffset >= -mDrawerView.getWidth() * MOVE_TOGGLE_RATE ?
                                new int[]{mDrawerOffset, 0} :
                                new int[]{mDrawerOffset, -mDrawerView.getWidth()})));


        // With an 842 px drawer the position threshold is -505.2: a slow release at -400 opens to
        // 0, at -600 closes to -842; at 1200 px/s or more, positive velocity opens and negative
        // closes, whatever the position.
        mToggleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Callbacks get the fraction computed before mDrawerOffset takes this frame's
                // value; the shade then follows the stored value.
                int val = (Integer) animation.getAnimatedValue();
                mDrawerView.setTranslationX(val);
                dispatchToggleCallBacks(getDrawerOffsetPercentage());
                mDrawerOffset = val;
                updateContentAlpha();
            }
        });
        // The duration is fixed whatever the distance left to travel.
        mToggleAnimator.setDuration(mToggleDuration);
        mToggleAnimator.setInterpolator(DEFAULT_INTERPOLATOR);
        mToggleAnimator.start();
    }

    /**
     * 根据侧滑菜单偏移更新阴影覆盖层
     */
    private void updateContentAlpha() {
        // 菜单越展开，阴影(灰色)覆盖层越不透明
        float alpha = 1 - (mDrawerOffset / (float) -mDrawerView.getWidth());

        // With an 842 px drawer, offset -421 gives 1 - 0.5 = 0.5, offset 0 gives 1 and offset -842
        // gives 0.
        mShaderView.setAlpha(alpha);
    }


    /////////////////////////////////////////
    // public Method
    /////////////////////////////////////////

    public void addToggleCallBacks(DrawerToggleCallBack callBack) {
        // No duplicate check: a callback added twice is called twice per update.
        mCallBacks.add(callBack);
    }

    /**
     * 点击切换侧滑菜单的动画（未启动）
     * @return ObjectAnimator Object
     */
    public ObjectAnimator clickToggleDrawer() {
        // Cancelled for the same reason as in moveToggleDrawer.
        if (mToggleAnimator != null) {
            mToggleAnimator.cancel();
            mToggleAnimator = null;
        }

        // A closed drawer opens to 0; any visible drawer, even a sliver, closes to minus its
        // width. The caller has to call start() on the returned animator.
        mToggleAnimator = ObjectAnimator.ofInt(this, "",
                !isDrawerVisible() ? new int[]{mDrawerOffset, 0} : new int[]{mDrawerOffset, -mDrawerView.getWidth()});

        mToggleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                mDrawerView.setTranslationX(val);
                dispatchToggleCallBacks(getDrawerOffsetPercentage());
                mDrawerOffset = val;
                updateContentAlpha();
            }
        });
        mToggleAnimator.setDuration(mToggleDuration);
        mToggleAnimator.setInterpolator(DEFAULT_INTERPOLATOR);
        return mToggleAnimator;
    }


    public void dispatchToggleCallBacks(float percentage) {
        // Called in the order added, on whichever thread drives the touch or animation frame.
        for (DrawerToggleCallBack callBack : mCallBacks) {
            callBack.onCallBack(percentage);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tap detector sees every event, including those this method consumes early below.
        mOutsideClickGDetector.onTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tracker is obtained per gesture and recycled on up.
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(ev);

                mTouchDownX = (int) ev.getX();
                mLastMotionX = ev.getX();

                // An edge down while closed (x at most 16 dp, e.g. 48 px at density 3) starts a
                // drag and is not passed to super, so no child receives it.
                if (!isDrawerVisible() &&
                        ev.getX() <= EDGE_OFFSET) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                    return true;
                } else {
                    // Downs outside an open drawer are kept from the children beneath; the tap
                    // detector above still saw them.
                    if (isDrawerVisible()){// 菜单可见时，按在菜单外部的事件直接消费
                        if (ev.getX() > mDrawerView.getWidth()) {
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The settle animation is skipped only for a gesture at rest that began and ended
                // right of a fully open drawer, leaving such taps to the detector's close; in all
                // other cases it runs, and a closed drawer released slowly animates from minus its
                // width to the same value.
                if (!(mTouchState == TOUCH_STATE_REST &&
                        mTouchDownX > mDrawerView.getWidth() &&
                        ev.getX() > mDrawerView.getWidth()
                        && mDrawerOffset == 0))   //左、右两边的侧滑冲突处理
                    moveToggleDrawer();

                // Recycled back to the pool and nulled so the next down obtains a fresh one.
                if (mVelocityTracker != null) {
                    mVelocityTracker.clear();
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_MOVE:

                // Delta since the previous event, truncated to int.
                int tempndx = (int) (ev.getX() - mLastMotionX);

                // Leftward moves right of the drawer edge return false without reaching super, so
                // they neither drag the drawer nor reach the children; the last x still advances
                // so the next delta starts here.
                if (ev.getX() > mDrawerView.getWidth() &&
                        tempndx < 0) //左、右两边的侧滑冲突处理
                {
                    mLastMotionX = ev.getX();
                    return false;
                }
                
                // Clamps to [-width, 0]: with 842 px, offset -10 plus 30 becomes 0 and offset -830
                // minus 30 becomes -842.
                if (isDrawerVisible() || mTouchState == TOUCH_STATE_SCROLLING) {
                    if (mDrawerOffset + (int)(ev.getX() - mLastMotionX) <= 0){
                        if (mDrawerOffset + (int)(ev.getX() - mLastMotionX) < -mDrawerView.getWidth())
                            mDrawerOffset = -mDrawerView.getWidth();
                        else
                            mDrawerOffset += (int) (ev.getX() - mLastMotionX);
                    }else
                        mDrawerOffset = 0;

                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }

                    mVelocityTracker.addMovement(ev);
                    // Units of 1000 give pixels per second, the scale of
                    // MIN_ABS_AUTO_OFFSET_VELOCITY that moveToggleDrawer compares against.
                    mVelocityTracker.computeCurrentVelocity(1000);
                }

                // Translation, callbacks and alpha are reapplied on every move, even when the
                // offset did not change.
                mDrawerView.setTranslationX(mDrawerOffset);

                dispatchToggleCallBacks(getDrawerOffsetPercentage());
                updateContentAlpha();

                mLastMotionX = ev.getX();

                // 在菜单内开始拖动菜单时，向子View发送取消事件
                if (isDrawerVisible() && mTouchDownX < mDrawerView.getWidth() && mDrawerOffset < -18) {
                    // Once a drag that began inside the open drawer has pulled it more than 18 px
                    // from fully open, this runs on every such move. The cancel falls through this
                    // method's switch to super, so children drop the press they started.
                    MotionEvent obtain = MotionEvent.obtain(1, 1, MotionEvent.ACTION_CANCEL, ev.getRawX(), ev.getRawY(), 0);
                    dispatchTouchEvent(obtain);
                    obtain.recycle();
                }
                break;
        }

        // Every event not returned early still reaches the children through FrameLayout's normal
        // dispatch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 返回 侧滑菜单展开百分比
     * 完全收起为0.0，完全展开为1.0
     */
    public float getDrawerOffsetPercentage() {
        // With an 842 px drawer, offset -421 gives 1 - 421 / 842 = 0.5.
        return (1.0f - Math.abs(mDrawerOffset) / (float) mDrawerView.getWidth());
    }

    /**
     * 判断是否侧滑菜单是否可见
     */
    public boolean isDrawerVisible() {
        // Any offset above minus the width counts, so -841 with one pixel showing is visible.
        return mDrawerOffset > -mDrawerView.getWidth();
    }
    /**
     * 将侧滑菜单重置到完全收起的位置
     */
    public void resetDrawerLayout()
    {
        // The shade's alpha is not updated here; the layout listener calls updateContentAlpha
        // right after.
        mDrawerOffset = -mDrawerView.getWidth();
        mDrawerView.setTranslationX(mDrawerOffset);
        dispatchToggleCallBacks(getDrawerOffsetPercentage());
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation, so they are looked up here, before the first layout
        // listener reads them.
        findViews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The drawer's width is set once by the layout listener and is not recomputed when the
        // size changes.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /////////////////////////////////////////
    // interface
    /////////////////////////////////////////
    public interface DrawerToggleCallBack {
        /**
         * 在滑动过程中 回调百分比
         *
         * @param offsetPercentage 过程百分比(0.0~1.0)
         */
        void onCallBack(float offsetPercentage);


    }
}
