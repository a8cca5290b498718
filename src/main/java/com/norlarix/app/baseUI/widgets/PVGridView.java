/*
 * Grid view that can measure at full content height and can leave vertical drags to its parent. In
 * expanded mode every row is measured and the height is written into the layout params. When
 * scrolling is locked the grid neither intercepts touches nor consumes moves, and it tracks
 * whether its content sits at the top.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.norlarix.app.baseUI.widgets.slidingUpPanel.ScrollLockable;

public class PVGridView extends GridView implements ScrollLockable {

    private boolean expanded = false;
    private boolean lockScrolling = false;
    private boolean atTop = true;

    public PVGridView(Context context) {
        super(context);
    }

    public PVGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PVGridView(Context context, AttributeSet attrs, int defStyle) { //NOPMD
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // Integer.MAX_VALUE >> 7 is 16777215, which fits a measure spec's size bits, so the
            // cap is effectively unlimited and every row is counted.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7,
                    MeasureSpec.AT_MOST));
            //AT_MOST== "no bigger"
            android.view.ViewGroup.LayoutParams params = getLayoutParams();
            // Storing the measured height keeps later layout passes at the full height.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Call setExpanded(true) to set the layout so that the GridView is
     * displayed at its natural height.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        updateAtTop();
        return lockScrolling? false: super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false for moves leaves the drag to the parent views, while downs and ups still
        // reach the grid.
        if(lockScrolling && ev.getAction() == MotionEvent.ACTION_MOVE)
            return false;
        else
            return super.onTouchEvent(ev);
    }

    @Override
    public boolean isAtTop() {
        return atTop;
    }

    @Override
    public void setLockScrolling(boolean lockScrolling) {
        this.lockScrolling = lockScrolling;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        updateAtTop();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private void updateAtTop() {
        if(getAdapter() == null || getAdapter().getCount() == 0) {
            atTop = true;
        } else {
            View v = (View) getChildAt(0);
            if(v == null) {
                atTop = true;
            } else {
                // Top means position 0 is first and its child's top lies within 5 px of scrollY. A
                // top of -3 counts, for example, but -10 does not.
                atTop = getFirstVisiblePosition() == 0 && Math.abs(v.getTop() - getScrollY()) < 5;
            }
        }
    }
}
