/*
 * Lets a ListView sit inside a scrolling parent by measuring it at full content height while
 * expanded, instead of the height its parent offers.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view that, once expanded, takes the height of all its rows, for use inside another
 * scrolling container.
 */
public class PVListView extends ListView {

    /**
     * Read at each measure; setExpanded does not request a layout, so a change shows only at the
     * next measure.
     */
    private boolean expanded = false;

    public PVListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by two because a measure spec keeps its mode in the top two
        // bits and its size in the rest.
        if (expanded) {
            // A very large AT_MOST height makes the list measure every row.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
