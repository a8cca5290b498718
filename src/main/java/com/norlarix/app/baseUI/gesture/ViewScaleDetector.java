/*
 * Scale detector that filters out pointers starting outside its view and passes on only events
 * still holding at least two pointers; the rest are reported as handled without reaching
 * ScaleGestureDetector.
 */
package com.norlarix.app.baseUI.gesture;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ViewScaleDetector extends ScaleGestureDetector {
    private final OutsideTouchFilter pointerFilter = new OutsideTouchFilter();
    private View view;

    public ViewScaleDetector(View v, OnScaleGestureListener listener) {
        super(v.getContext(), listener);
        view = v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MotionEvent filtered = pointerFilter.filter(view, event);
        if (null == filtered || 2 > filtered.getPointerCount()) {
            return true;
        }

        return super.onTouchEvent(filtered);
    }
}
