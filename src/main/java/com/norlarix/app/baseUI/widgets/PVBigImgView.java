/*
 * Measures an image view as a square whose side is the smaller screen dimension, ignoring the
 * parent's measure specs. Unless the view is set to match the physical screen, the padding of the
 * view and of each View ancestor is first taken off each axis.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;

import com.norlarix.R;

public class PVBigImgView extends PVNetworkImageView {

    /**
     * When true, the square uses the raw display size with no padding removed. It is false by
     * default.
     */
    private boolean matchingPhysicalScreen;

    public PVBigImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.BigImageViewStyle);

        // Index 0 of the style array holds the flag, which is false when the attribute is absent.
        matchingPhysicalScreen = a.getBoolean(0, false);

        a.recycle();
    }

    public PVBigImgView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int desiredHeightPx = dm.heightPixels;
        int desiredWidthPx = dm.widthPixels;

        if(!matchingPhysicalScreen) {
            desiredHeightPx -= getPaddingBottom() + getPaddingTop();
            desiredWidthPx -= getPaddingLeft() + getPaddingRight();

            ViewParent parent = getParent();
            if(parent instanceof View) {
                View view = (View) parent;
                // The loop climbs while each parent is a View, so the root's non-View parent ends
                // it.
                while(view != null){
                    desiredHeightPx -= view.getPaddingBottom() + view.getPaddingTop();
                    desiredWidthPx -= view.getPaddingLeft() + view.getPaddingRight();
                    parent = view.getParent();
                    if(parent instanceof View) {
                        view = (View) parent;
                    }
                    else {
                        break;
                    }
                }

            }
        }

        // Example: a 1080x1920 display with 16 px padding per side on this view and 24 px on one
        // parent gives 1000 by 1840, so the view is 1000 px square.
        int desiredSquare = Math.min(desiredWidthPx, desiredHeightPx);
        setMeasuredDimension(desiredSquare, desiredSquare);
    }

    /**
     * The new value takes effect the next time the view is measured.
     */
    public void setMatchingPhysicalScreen(boolean flag) {
        matchingPhysicalScreen = flag;
    }

}
