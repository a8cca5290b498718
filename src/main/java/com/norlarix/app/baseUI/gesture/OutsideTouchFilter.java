/*
 * Tracks pointers that go down outside a view and returns each event with those pointers removed,
 * so the gesture detectors here only see touches that began on the view. The set of outside ids
 * persists between calls, so one instance must receive every event of a gesture in order;
 * ACTION_UP or ACTION_CANCEL clears it.
 */
package com.norlarix.app.baseUI.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.norlarix.utils.ViewTransformUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Pointer filter to strip out pointers that start outside the provided view.
 */

public class OutsideTouchFilter {
    final Set<Integer> outsidePointerIds = new HashSet<Integer>();
    MotionEvent filter(View view, MotionEvent event) {

        final int action = event.getActionMasked();
        if (MotionEvent.ACTION_POINTER_DOWN == action) {
            int pointerIndex = event.getActionIndex();
            int pointerId = event.getPointerId(pointerIndex);

            if (!ViewTransformUtils.isPointInView(view, event.getX(pointerIndex), event.getY(pointerIndex))) {
                outsidePointerIds.add(pointerId);
            }

            event = ViewTransformUtils.removePointers(event, outsidePointerIds);
        } else if (MotionEvent.ACTION_POINTER_UP == action) {
            int pointerId = event.getPointerId(event.getActionIndex());
            if (!outsidePointerIds.isEmpty()) {
                event = ViewTransformUtils.removePointers(event, outsidePointerIds);
                // Pointers are stripped before the id is forgotten, so the lifting outside pointer
                // is also removed from this last event of its own.
                outsidePointerIds.remove(pointerId);
            }

        } else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
            outsidePointerIds.clear();
        } else if (!outsidePointerIds.isEmpty()) {
            event = ViewTransformUtils.removePointers(event, outsidePointerIds);
        }

        return event;
    }
}
