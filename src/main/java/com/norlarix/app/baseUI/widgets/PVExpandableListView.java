/*
 * Expandable list with no group indicators and a minimum touch height. Its height is either the
 * screen height minus the status and action bars, or capped at 2000 px, and in both cases it
 * replaces the parent's height spec.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.DeviceInfo;

public class PVExpandableListView extends ExpandableListView {

    private boolean heightMatchParent = false;

    public PVExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }

    public PVExpandableListView(Context context, AttributeSet attrs, int defStyle) { //NOPMD
        super(context, attrs, defStyle);
        setGroupIndicator(null);
        // very small or empty views are hard for touch events so we set a minimum size
        setMinimumHeight(PVApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.touch_element_min_height));
    }

    public void setHeightMatchParent(boolean heightMatchParent) {
        this.heightMatchParent = heightMatchParent;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightMatchParent) {
            // Example: a 1920 px screen with a 60 px status bar and a 150 px action bar makes the
            // list exactly 1710 px tall, whatever the parent offers.
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(PVApplication.getInstance().
                            getResources().getDisplayMetrics().heightPixels -
                            DeviceInfo.getStatusBarHeight() - DeviceInfo.getActionBarHeight(), MeasureSpec.EXACTLY));
        } else {
            // AT_MOST lets the list take only the height its content needs, up to 2000 px.
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST));
        }

    }
}
