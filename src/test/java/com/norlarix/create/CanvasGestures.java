/*
 * Builds MotionEvent sequences with SystemClock timestamps and dispatches them straight to a view:
 * one-finger drags and taps, and two-finger pinches whose finger pair is placed by a shared helper
 * from a centre, a radius and an angle. Every gesture starts with ACTION_DOWN and ends with
 * ACTION_UP under one down time, so the view always sees a complete gesture.
 */
package com.norlarix.create;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Two-finger touches fed to a view, as the screen would deliver them. */
final class CanvasGestures {
    private CanvasGestures() {
    }

    /** One finger from (x0, y0) to (x1, y1). */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Four evenly spaced moves reach the end point; dragging (100, 50) to (140, 70) passes
        // (110, 55), (120, 60), (130, 65) and (140, 70).
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A single tap at (x, y). */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Two fingers on opposite sides of (cx, cy), at distance r0 from it and turned a0 degrees,
     * move in steps to distance r1 and angle a1, then lift.
     */
    static void pinch(View view, float cx, float cy, float r0, float r1, float a0, float a1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, r0, a0));
        // The second finger, pointer index 1, goes down; its index is packed into the action's
        // pointer index bits.
        view.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, r0, a0));
        // Radius and angle step linearly over five moves; r0 100 to r1 150 gives 110, 120, 130,
        // 140, 150.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(event(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, cx, cy,
                    r0 + (r1 - r0) * i / 5, a0 + (a1 - a0) * i / 5));
        }
        // Pointer index 1 lifts at the final radius and angle while both pointers are still
        // reported, then finger 0 lifts alone.
        view.dispatchTouchEvent(event(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, r1, a1));
        view.dispatchTouchEvent(event(t, t + 140, MotionEvent.ACTION_UP, 1, cx, cy, r1, a1));
    }

    private static MotionEvent event(long down, long time, int action, int count, float cx, float cy, float r, float degrees) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        double a = Math.toRadians(degrees);
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits at the negative end and finger 1 at the positive end, 2r apart about
            // the centre; at (160, 60), r 100 and 0 degrees they are at (60, 60) and (260, 60).
            // With count 1 only finger 0 is built.
            float sign = i == 0 ? -1 : 1;
            coords[i].x = cx + sign * r * (float) Math.cos(a);
            coords[i].y = cy + sign * r * (float) Math.sin(a);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pointer ids equal indices, so finger 0 keeps its id through POINTER_DOWN and POINTER_UP;
        // precision is 1 and meta, button, device, edge, source and flags are 0.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
