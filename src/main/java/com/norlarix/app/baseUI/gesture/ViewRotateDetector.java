/*
 * Rotation detector for a view that drops pointers starting outside the view and ignores events
 * with fewer than two pointers left. When the second pointer goes down it picks which of the first
 * two pointers is the pivot and records their starting angle; getRotation reports how that angle
 * has changed since.
 */
package com.norlarix.app.baseUI.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.norlarix.utils.GeometryUtils;

public class ViewRotateDetector extends com.almeros.android.multitouch.RotateGestureDetector {
    private final OutsideTouchFilter pointerFilter = new OutsideTouchFilter();
    private View view;
    /** The index of the pivot pointer. */
    protected int pivotIndex = 0;
    /** The index of the other pointer. */
    protected int otherIndex = 1;
    private double startAngle = 0;

    public ViewRotateDetector(View v, com.almeros.android.multitouch.RotateGestureDetector.OnRotateGestureListener listener) {
        super(v.getContext(), listener);
        view = v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MotionEvent filtered = pointerFilter.filter(view, event);
        // Returning true marks such events handled while the base detector never receives them.
        if (null == filtered || 2 > filtered.getPointerCount()) {
            return true;
        }

        return super.onTouchEvent(filtered);
    }

    @Override
    protected boolean isSloppyGesture(MotionEvent event) {
        // Returning false means the base detector never treats a gesture as sloppy.
        return false;
    }

    @Override
    protected void handleStartProgressEvent(int action, MotionEvent event) {
        super.handleStartProgressEvent(action, event);

        if (MotionEvent.ACTION_POINTER_DOWN == action) {
            double angle0 = angleBetween(0, 1);
            double angle1 = angleBetween(1, 0);
            // The pivot is the pointer whose direction to the other has the smaller absolute
            // angle; with pointer 0 at (0,0) and pointer 1 at (10,0), atan2 gives 0 from pointer 0
            // and π from pointer 1, so index 0 becomes the pivot.
            if (Math.abs(angle0) < Math.abs(angle1)) {
                pivotIndex = 0;
                otherIndex = 1;
            } else {
                pivotIndex = 1;
                otherIndex = 0;
            }
            startAngle = angleBetween(pivotIndex, otherIndex);
        }
    }

    private double angleBetween(int pivotIndex, int otherIndex) {
        float px0 = mCurrEvent.getX(pivotIndex) * view.getScaleX();
        float py0 = mCurrEvent.getY(pivotIndex) * view.getScaleY();
        float px1 = mCurrEvent.getX(otherIndex) * view.getScaleX();
        float py1 = mCurrEvent.getY(otherIndex) * view.getScaleY();
        return GeometryUtils.toDegrees(Math.atan2(py1 - py0, px1 - px0));
    }

    /**
     * @return The rotation since the gesture began, in degrees.
     */
    public double getRotation() {
        return angleBetween(pivotIndex, otherIndex) - startAngle;
    }
}
