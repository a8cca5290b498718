// Stand-in for almeros android-gesture-detectors (TwoFingerGestureDetector): tracks the line between the first two pointers and rejects gestures that start at the screen edge.
package com.almeros.android.multitouch;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoFingerGestureDetector extends BaseGestureDetector {
    private final float mEdgeSlop;
    /** Vector from pointer 0 to pointer 1 in the previous and the current event. */
    protected float mPrevFingerDiffX;
    protected float mPrevFingerDiffY;
    protected float mCurrFingerDiffX;
    protected float mCurrFingerDiffY;

    public TwoFingerGestureDetector(Context context) {
        super(context);
        mEdgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    @Override
    protected void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);
        // Only the finger vectors are tracked; the library also keeps both span lengths here for
        // getCurrentSpan and getPreviousSpan, which this stub lacks.
        if (mPrevEvent.getPointerCount() > 1) {
            mPrevFingerDiffX = mPrevEvent.getX(1) - mPrevEvent.getX(0);
            mPrevFingerDiffY = mPrevEvent.getY(1) - mPrevEvent.getY(0);
        }
        if (mCurrEvent.getPointerCount() > 1) {
            mCurrFingerDiffX = mCurrEvent.getX(1) - mCurrEvent.getX(0);
            mCurrFingerDiffY = mCurrEvent.getY(1) - mCurrEvent.getY(0);
        }
    }

    /** True when there are fewer than two pointers or one of the first two is within the edge slop of the screen. */
    protected boolean isSloppyGesture(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return true;
        }
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float offsetX = event.getRawX() - event.getX();
        float offsetY = event.getRawY() - event.getY();
        for (int i = 0; i < 2; i++) {
            float rawX = event.getX(i) + offsetX;
            float rawY = event.getY(i) + offsetY;
            if (rawX < mEdgeSlop || rawY < mEdgeSlop
                    || rawX > metrics.widthPixels - mEdgeSlop || rawY > metrics.heightPixels - mEdgeSlop) {
                return true;
            }
        }
        return false;
    }
}
