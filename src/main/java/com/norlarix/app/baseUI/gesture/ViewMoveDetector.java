package com.norlarix.app.baseUI.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.norlarix.utils.ViewTransformUtils;

/**
 * Move detector whose focus ignores pointers that began outside the view and stays still when
 * fingers are added or lifted.
 */
public class ViewMoveDetector extends com.almeros.android.multitouch.MoveGestureDetector {
    private final PointF startFocus;
    private final PointF offset;
    private final OutsideTouchFilter pointerFilter = new OutsideTouchFilter();
    private final View view;

    public ViewMoveDetector(View v, com.almeros.android.multitouch.MoveGestureDetector.OnMoveGestureListener listener) {
        super(v.getContext(), listener);
        this.startFocus = new PointF();
        this.offset = new PointF(0, 0);
        view = v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A null result means the event is swallowed without reaching the base detector; true
        // keeps the event stream coming.
        MotionEvent filtered = pointerFilter.filter(view, event);
        if (null == filtered) {
            return true;
        }

        return super.onTouchEvent(filtered);
    }

    @Override
    protected void handleStartProgressEvent(int action, MotionEvent event) {
        // Action 2 feeds the move event to the state first so the focus below is computed from
        // current positions.
        if (2 == action) {
            /* Update the detector state with the move event. */
            updateStateByEvent(event);
        }

        /* Set the focus point to the current centroid
         * It will be adjusted during the move as pointer stay or become active. */
        startFocus.set(getFocus());

        // The base handler must run before the offset reset, because it may read the focus that
        // still carries the old offset.
        super.handleStartProgressEvent(action, event);

        /* Reset the offset once the begin event has been handled. */
        offset.set(0, 0);
    }

    @Override
    protected void handleInProgressEvent(int action, MotionEvent event) {
        boolean pointerUp = MotionEvent.ACTION_POINTER_UP == action;
        boolean pointerDown = MotionEvent.ACTION_POINTER_DOWN == action;

        // On pointer up or down the centroid jumps; the difference is folded into offset so
        // getFocus stays put. Example: fingers at x 0 and 100 give 50; lifting the one at 100
        // gives 0, so offset.x grows by 50 and the focus remains 50.
        if (pointerUp || pointerDown) {
            int removedPointerIndex = event.getActionIndex();
            int removedPointerId = event.getPointerId(removedPointerIndex);
            PointF oldCentroid = null;
            PointF newCentroid = null;

            if (pointerUp) {
                /* Include all active pointers in the center point. */
                oldCentroid = centroid(mCurrEvent);
                /* Exclude the removed pointer from the center point. */
                newCentroid = centroidExcluding(event, removedPointerId);

            } else if (pointerDown) {
                /* Exclude new pointer from the center point. */
                oldCentroid = centroidExcluding(event, removedPointerId);
                /* Include all active pointers in the center point. */
                newCentroid = centroid(event);
            }
            if (null != oldCentroid && null != newCentroid) {
                offset.x = oldCentroid.x + offset.x - newCentroid.x;
                offset.y = oldCentroid.y + offset.y - newCentroid.y;
            }
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            offset.set(0, 0);
        }

        super.handleInProgressEvent(action, event);
    }

    /**
     * @return The focal point of the current state of the gesture.
     */
    public PointF getFocus() {
        // Returns a new PointF each call, so callers may change it freely.
        PointF f = centroid(mCurrEvent);
        f.x += offset.x;
        f.y += offset.y;
        return f;
    }

    /**
     * INVALID_POINTER_ID matches no real pointer, so every pointer is included.
     */
    private static PointF centroid(MotionEvent event) {
        return centroidExcluding(event, MotionEvent.INVALID_POINTER_ID);
    }

    /**
     * @return The centroid of the event's active pointers, excluding the up
     *         pointer.
     */
    private static PointF centroidExcluding(MotionEvent event, int pointerIdToExclude) {
        PointF centroid = new PointF(0, 0);
        if (null != event) {
            int validPointers = 0;
            for (int i = 0, len = event.getPointerCount(); i < len; i++) {
                if (event.getPointerId(i) == pointerIdToExclude) {
                    continue;
                }
                centroid.x += event.getX(i);
                centroid.y += event.getY(i);
                validPointers++;
            }
            // With no counted pointers the result stays at (0, 0) instead of dividing by zero.
            if (0 != validPointers) {
                centroid.x /= validPointers;
                centroid.y /= validPointers;
            }
        }
        return centroid;
    }

    /**
     * @param v The view in which to give location.
     * @return The offset between the focus point at the time the gesture began
     *         and the focus point now.
     */
    public PointF getDelta(View v) {
        // Copies startFocus so mapping between views does not alter the stored start point.
        PointF from = new PointF(startFocus.x, startFocus.y);
        PointF to = getFocus();

        ViewTransformUtils.mapPointBetweenViews(from, view, v);
        ViewTransformUtils.mapPointBetweenViews(to, view, v);
        return new PointF(to.x - from.x, to.y - from.y);
    }
}
