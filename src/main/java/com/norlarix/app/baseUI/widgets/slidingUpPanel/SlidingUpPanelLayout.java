/*
 * Positions a panel over the main content by one float, slideOffset, and converts it to a pixel
 * top with topFor; range is the panel height minus panelHeight, the distance between the collapsed
 * and expanded tops. Drags and animations go through one ViewDragHelper. Its callback updates
 * slideOffset as the panel moves and, once motion stops, turns the offset into a PanelState, tells
 * the listener and relocks the scroll view. Before the first layout, setPanelState only records
 * the state, which onLayout then turns into the starting offset. The layout expects exactly two
 * children, with the main content first.
 */
package com.norlarix.app.baseUI.widgets.slidingUpPanel;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout of two children: the main content, laid out above the collapsed panel, and the panel,
 * which is as high as the layout and slides up over the main content. Collapsed, the top
 * panelHeight of the panel shows; expanded, it covers the layout; anchored, it stops halfway;
 * hidden, it lies below the bottom edge. The panel is dragged by touch (a release settles it
 * collapsed or expanded) or moved with setPanelState. The scroll view set with setScrollView
 * scrolls only while the panel is expanded, and a downward drag on it at its top drags the panel.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN
    }

    public interface PanelSlideListener {
        /**
         * slideOffset is 0 when collapsed and 1 when expanded.
         */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * Anchored sits halfway between the collapsed and expanded tops.
     */
    private static final float ANCHORED_OFFSET = 0.5f;

    private final ViewDragHelper dragHelper;
    /**
     * Changed only in changeState, or directly by setPanelState before the first layout, so
     * movement alone never updates it.
     */
    private PanelState state = PanelState.COLLAPSED;
    /** Position of the panel: 0 collapsed, 1 expanded, below 0 towards hidden. */
    private float slideOffset;
    /**
     * While true nothing is laid out yet, so setPanelState cannot animate and only records the
     * state.
     */
    private boolean firstLayout = true;
    private int panelHeight;
    private PanelSlideListener panelSlideListener;
    private ViewGroup scrollView;
    /**
     * Y of the last down event in this view's coordinates, compared with later moves to tell a
     * downward drag.
     */
    private float downY;
    /**
     * Whether that down landed inside the scroll view, which decides who gets the rest of the
     * gesture.
     */
    private boolean downInScrollView;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ViewDragHelper uses the default touch sensitivity and reports to DragCallback.
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Touches on the panel stay with it instead of reaching the main content underneath.
        getChildAt(1).setClickable(true);
    }

    public void setPanelSlideListener(PanelSlideListener panelSlideListener) {
        this.panelSlideListener = panelSlideListener;
    }

    public void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
        requestLayout();
    }

    /**
     * The state the panel last settled in; a drag in progress does not change it.
     */
    public PanelState getPanelState() {
        return state;
    }

    /**
     * Animates the panel to the state; the listener is told once it gets there.
     */
    public void setPanelState(PanelState newState) {
        if (firstLayout) {
            state = newState;
            // At the first layout the panel is placed straight at this state, and no listener is
            // told.
            lockScrollView();
            return;
        }
        View panel = getChildAt(1);
        // smoothSlideViewTo returns false when the panel is already at the target top; otherwise
        // computeScroll drives the animation and the idle callback sets the state.
        if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), topFor(offsetFor(newState)))) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // The panel is already there, so the state is set at once; changeState ignores a state
            // equal to the current one.
            changeState(newState);
        }
    }

    public void setScrollView(ViewGroup scrollView) {
        this.scrollView = scrollView;
        // Locks at once from the current state, so a scroll view set while the panel is collapsed
        // starts locked.
        lockScrollView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        // The main content ends where the collapsed panel begins, leaving the strip panelHeight
        // high at the bottom for the panel.
        getChildAt(0).measure(childWidthSpec, MeasureSpec.makeMeasureSpec(innerHeight - panelHeight, MeasureSpec.EXACTLY));
        getChildAt(1).measure(childWidthSpec, MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (firstLayout) {
            // Later layouts keep slideOffset where it was dragged, so a relayout does not snap the
            // panel back to its state.
            slideOffset = offsetFor(state);
            firstLayout = false;
        }
        View main = getChildAt(0);
        View panel = getChildAt(1);
        int left = getPaddingLeft();
        main.layout(left, getPaddingTop(), left + main.getMeasuredWidth(), getPaddingTop() + main.getMeasuredHeight());
        int top = topFor(slideOffset);
        panel.layout(left, top, left + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            // Screen coordinates are compared because the scroll view may sit deep inside the
            // panel.
            downInScrollView = scrollView != null && isUnder(scrollView, ev);
        } else if (state == PanelState.EXPANDED && downInScrollView && (ev.getY() <= downY || !isScrollViewAtTop())) {
            // The scroll view keeps the gesture unless it is at its top and the finger moves down.
            return false;
        }
        // The down event always reaches the helper, so it can start tracking even if later moves
        // go to the scroll view.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming to this view and the drag helper.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame moves the panel one step, and onViewPositionChanged updates slideOffset as it
        // does.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private int range() {
        // Distance between the collapsed and expanded tops. Example: with a layout 1000 high, no
        // padding and panelHeight 100, the panel is 1000 high and the range is 900.
        return getChildAt(1).getMeasuredHeight() - panelHeight;
    }

    private int topFor(float offset) {
        // Same example: offset 0 gives top 900, offset 1 gives top 0, and the anchored 0.5 gives
        // top 450.
        return getHeight() - getPaddingBottom() - panelHeight - Math.round(offset * range());
    }

    private float offsetFor(PanelState panelState) {
        switch (panelState) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return ANCHORED_OFFSET;
            case HIDDEN:
                // Same example: the offset is -100/900, and topFor gives 1000 - 100 + 100 = 1000,
                // which puts the panel's top at the bottom edge.
                return (float) -panelHeight / range();
            default:
                return 0f;
        }
    }

    private void changeState(PanelState newState) {
        // Skipping an unchanged state means the listener hears each state once, even when a settle
        // ends where it began.
        if (newState == state) {
            return;
        }
        state = newState;
        lockScrollView();
        if (panelSlideListener != null) {
            View panel = getChildAt(1);
            switch (newState) {
                case EXPANDED:
                    panelSlideListener.onPanelExpanded(panel);
                    break;
                case COLLAPSED:
                    panelSlideListener.onPanelCollapsed(panel);
                    break;
                case ANCHORED:
                    panelSlideListener.onPanelAnchored(panel);
                    break;
                case HIDDEN:
                    panelSlideListener.onPanelHidden(panel);
                    break;
            }
        }
    }

    private void lockScrollView() {
        // Scrolling is free only while expanded, so a collapsed or anchored panel takes vertical
        // drags instead of its list.
        if (scrollView instanceof ScrollLockable) {
            ((ScrollLockable) scrollView).setLockScrolling(state != PanelState.EXPANDED);
        }
    }

    private boolean isScrollViewAtTop() {
        // A plain scroll view counts as at its top when it cannot scroll further up.
        return scrollView instanceof ScrollLockable ? ((ScrollLockable) scrollView).isAtTop()
                : !scrollView.canScrollVertically(-1);
    }

    private static boolean isUnder(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Left and top edges count as inside; right and bottom edges count as outside.
        return ev.getRawX() >= location[0] && ev.getRawX() < location[0] + view.getWidth()
                && ev.getRawY() >= location[1] && ev.getRawY() < location[1] + view.getHeight();
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel can be dragged; touches on the main content never start a drag.
            return child == getChildAt(1);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return range();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // topFor(1) is the smaller top, so a drag stays between expanded and collapsed and
            // cannot reach hidden.
            return Math.max(topFor(1f), Math.min(top, topFor(0f)));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeping the current left allows vertical movement only.
            return child.getLeft();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // The inverse of topFor; in the example above, top 450 gives (900 - 450) / 900 = 0.5.
            slideOffset = (float) (topFor(0f) - top) / range();
            if (panelSlideListener != null) {
                panelSlideListener.onPanelSlide(changedView, slideOffset);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fling decides the direction; without one the nearer end wins.
            boolean expand = yvel < 0 || (yvel == 0 && slideOffset > 0.5f);
            // invalidate schedules the frame whose computeScroll carries on the settle.
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(expand ? 1f : 0f));
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_IDLE) {
                // Exact comparisons hold because a settle ends at topFor(0) or topFor(1), which
                // give offsets of exactly 0 and 1. Any other idle offset in between, such as 0.5
                // after setPanelState(ANCHORED), means anchored.
                changeState(slideOffset >= 1f ? PanelState.EXPANDED
                        : slideOffset == 0f ? PanelState.COLLAPSED
                        : slideOffset < 0f ? PanelState.HIDDEN : PanelState.ANCHORED);
            }
        }
    }
}
