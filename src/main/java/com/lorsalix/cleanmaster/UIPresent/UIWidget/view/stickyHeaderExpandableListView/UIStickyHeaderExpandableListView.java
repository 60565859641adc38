/*
 * Keeps a copy of the current group's header pinned over the top edge of an ExpandableListView and
 * pushes it up as the next group's header scrolls into it. The header view comes from
 * HeaderUpdateListener. onMeasure sizes it, onLayout and updateHeader place it, and dispatchDraw
 * paints it over the rows. The list registers itself as its own scroll listener, so each scroll
 * runs updateHeader and then reaches any outside listener. Touches that start on the header are
 * handled here: they click a clickable child of the header or expand and collapse the group under
 * the touch.
 */
package com.lorsalix.cleanmaster.UIPresent.UIWidget.view.stickyHeaderExpandableListView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

public class UIStickyHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
    /**
     * createHeaderView is called once for each setOnHeaderUpdateListener call. onHeaderUpdate is
     * called on each scroll over a non-empty list with the group of the first visible row, so the
     * client rebinds the same view rather than making a new one.
     */
    public interface HeaderUpdateListener
    {
        View createHeaderView();
        void onHeaderUpdate(View headerView, int groupPos);
    }

    /**
     * Sizes from the last onMeasure; both are zero before that and after the listener is cleared.
     */
    private int     headerWidth;
    private int     headerHeight;
    /**
     * Set on ACTION_DOWN when the press starts within the header's vertical span; it routes the
     * rest of the gesture to the header or to the list.
     */
    private boolean headerPressed = false;
    /**
     * Child hit on ACTION_DOWN; a click fires only if ACTION_UP hits the same view.
     */
    private View    pressedView;
    private View    headerView;

    private AbsListView.OnScrollListener    userScrollListener;
    private HeaderUpdateListener            headerUpdateListener;

    /**
     * When false, a tap on the header away from its clickable children does nothing.
     */
    protected boolean expandCollapseEnabled = true ;

    public UIStickyHeaderExpandableListView(Context context)
    {
        super(context);
        init();
    }

    public UIStickyHeaderExpandableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UIStickyHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    // Returns the topmost clickable child under (x, y), or the parent itself if none
    private View findTouchedChild(View parent, int x, int y)
    {
        View    child   = parent;
        View    directChild = null;

        if(parent instanceof ViewGroup) {

            ViewGroup group = (ViewGroup)parent;
            int childCount = group.getChildCount();
            boolean isCustomOrder = isChildrenDrawingOrderEnabled();

            // Scanning from the last index down lets the child drawn on top win when children
            // overlap. Only direct children are tested, not their descendants.
            for(int i = childCount - 1; i >= 0; i--) {
                final int childIndex = isCustomOrder ? getChildDrawingOrder(childCount, i) : i;
                View candidate = group.getChildAt(childIndex);

                // hitTest compares against the child's frame in its parent's coordinates, so the
                // caller must pass a point relative to the header.
                if(hitTest(candidate, x, y)) {
                    directChild = candidate;
                    break;
                }
            }

             // With no clickable child hit, the header itself is returned. On ACTION_UP its own
             // isClickable then decides between a click and expand/collapse.
             if(directChild == null) {
                 child = parent;
             } else {
                 child = directChild;
             }

        }

        return child;
    }

    private void init()
    {
        setFadingEdgeLength(0);
        // This goes through the override below, which stores no outside listener for this call.
        setOnScrollListener(this);
    }

    private boolean hitTest(View v, int x, int y)
    {
        return v.isClickable()
                && y >= v.getTop()
                && y <= v.getBottom()
                && x >= v.getLeft()
                && x <= v.getRight();
    }

    protected void updateHeader()
    {
        if(headerView == null) {
            return;
        }

        int flatPos = getFirstVisiblePosition();
        int groupPos = getPackedPositionGroup(getExpandableListPosition(flatPos));
        long nextPos = getExpandableListPosition(flatPos + 1);
        int nextGroupPos = getPackedPositionGroup(nextPos);

        // The next flat row starts the following group, so it is a group header and is the second
        // visible child.
        if(nextGroupPos == groupPos + 1) {
            View nextHeader = getChildAt(1);
            if(nextHeader == null) {
                return;
            }

            // Push the sticky header up as the next group header reaches it
            if(nextHeader.getTop() <= headerHeight) {
                int top = headerHeight - nextHeader.getTop();
                headerView.layout(0, -top, headerWidth, headerHeight - top);
            } else {
                headerView.layout(0, 0, headerWidth, headerHeight);
            }
        } else {
            headerView.layout(0, 0, headerWidth, headerHeight);
        }

        // Called on every update, even when the group and position are unchanged.
        if(headerUpdateListener != null) {
            headerUpdateListener.onHeaderUpdate(headerView, groupPos);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if(headerView == null) {
            return;
        }

        // Drawn after the rows so it covers them. The header is not a child of the list, so it is
        // drawn here by hand.
        drawChild(canvas, headerView, getDrawingTime());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        int x = (int)ev.getX();
        int y = (int)ev.getY();
        // Flat row under the touch. Beneath the header this is the row being covered, and its
        // group is the one that is toggled.
        int itemNumber = pointToPosition(x, y);
        boolean handled = true;

        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            headerPressed = headerView != null && y >= headerView.getTop() && y <= headerView.getBottom();
        }

        // Touches outside the header's vertical span go to the list, and so does the rest of a
        // gesture pressed on the list. Touches on the header never reach it and are always
        // reported as handled.
        if(headerView == null || y < headerView.getTop() || y > headerView.getBottom() || !headerPressed) {
            handled = super.dispatchTouchEvent(ev);
        } else {
            // The header's children are hit-tested in the header's own coordinates.
            if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                pressedView = findTouchedChild(headerView, x, y - headerView.getTop());
            } else if(ev.getAction() == MotionEvent.ACTION_UP) {
                if(findTouchedChild(headerView, x, y - headerView.getTop()) == pressedView && pressedView.isClickable()) {
                    pressedView.performClick();
                    // Redraws the header area so the clicked child's pressed state is cleared.
                    invalidate(new Rect(0, 0, headerWidth, headerHeight));
                } else if(expandCollapseEnabled) {
                    long expPos = getExpandableListPosition(itemNumber);
                    int groupPos = getPackedPositionGroup(expPos);
                    if(groupPos != INVALID_POSITION && headerPressed) {
                        if(isGroupExpanded(groupPos)) {
                            collapseGroup(groupPos);
                        } else {
                            expandGroup(groupPos);
                        }
                    }
                }

                // Only ACTION_UP clears the flag; the next ACTION_DOWN sets it again.
                headerPressed = false;
            }
        }

        return handled;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if(headerView == null) {
            return;
        }

        // Keeps the top set by updateHeader, which is negative while pushed, and refreshes only
        // the size after the rows are laid out.
        int t2 = headerView.getTop();
        headerView.layout(0, t2, headerWidth, headerHeight + t2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(headerView != null) {
            // The header is measured against the list's own specs, so it can take the list's full
            // width.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // With no rows there is no first visible group to show.
        if(totalItemCount > 0) {
            updateHeader();
        }

        if(userScrollListener != null) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if(userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void setOnHeaderUpdateListener(HeaderUpdateListener listener)
    {
        headerUpdateListener = listener;
        if(listener == null) {
            // With no header, dispatchDraw skips it and every touch goes to the list.
            headerView = null;
            headerHeight = 0;
            headerWidth = 0;
            return;
        }

        headerView = listener.createHeaderView();
        int firstVisPos = getFirstVisiblePosition();
        int groupPos = getPackedPositionGroup(getExpandableListPosition(firstVisPos));
        listener.onHeaderUpdate(headerView, groupPos);
        // Layout lets onMeasure size the new header; until then the old sizes, zero the first
        // time, stay in use.
        requestLayout();
        postInvalidate();
    }

    // The list always listens to itself; other listeners are forwarded to
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener)
    {
        if(listener != this) {
            userScrollListener = listener;
        } else {
            userScrollListener = null;
        }
        // This list always stays registered, so updateHeader keeps running whatever listener is
        // passed.
        super.setOnScrollListener(this);
    }
}
