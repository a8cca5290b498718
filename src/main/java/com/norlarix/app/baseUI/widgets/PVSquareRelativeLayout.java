/*
 * RelativeLayout that measures itself as a square, and lays out its children in it, with one side
 * length chosen from the incoming specs.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PVSquareRelativeLayout extends RelativeLayout {

    public PVSquareRelativeLayout(Context context) {
        super(context);
    }
    public PVSquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PVSquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int size = 0;

        // The side length comes from an exact nonzero width first, then an exact nonzero height,
        // then the smaller of the two sizes. Width AT_MOST 400 with height AT_MOST 600 gives 400;
        // width EXACTLY 0 with height EXACTLY 250 gives 250.
        if (modeWidth == MeasureSpec.EXACTLY && sizeWidth > 0) {
            size = sizeWidth;
        } else if (modeHeight == MeasureSpec.EXACTLY && sizeHeight > 0) {
            size = sizeHeight;
        } else if (sizeWidth < sizeHeight) {
            size = sizeWidth;
        } else {
            size = sizeHeight;
        }

        // Both dimensions get the same EXACTLY spec, so children are measured inside the square.
        int finalMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }
}
