/*
 * Wraps a GestureDetectorCompat for a view and forwards single-tap-up and fling callbacks to a
 * GestureListener, passing itself as the source. Callers feed raw events through onTouchEvent, and
 * the result is whatever the listener returned, or false when none is set. A listener is kept only
 * while a view is present, so a detector built with a null view never reports gestures.
 */
package com.norlarix.app.baseUI.gesture;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view extracted Touch Detector
 */
public class TouchDetector {

    private View view;
    private GestureDetectorCompat detector;
    private GestureListener listener;

    public TouchDetector(View v) {
        this(v, null);
    }

    public TouchDetector(View view, GestureListener listener) {
        this.view = view;
        // With a null view the context stays null and is handed to GestureDetectorCompat as is.
        Context context = null;
        if (null != this.view) {
            context = this.view.getContext();
        }
        this.detector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return null != TouchDetector.this.listener ? TouchDetector.this.listener.onTapDetected(TouchDetector.this, event) : false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return null != TouchDetector.this.listener ? TouchDetector.this.listener.onFlingDetected(TouchDetector.this, e1, e2, velocityX, velocityY) : false;
            }

        });
        setListener(listener);
    }

    public void setListener(GestureListener listener) {
        // A null view or listener leaves the field null, which makes both callbacks return false
        // and leave the event unconsumed.
        if (null == view || null == listener) {
            this.listener = null;
        } else {
            this.listener = listener;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        return null != detector ? detector.onTouchEvent(event) : false;
    }

    /**
     * Listener that declines every gesture, returning false from both callbacks.
     */
    public static class EmptyGestureListener implements GestureListener {

        @Override
        public boolean onTapDetected(TouchDetector d, MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFlingDetected(TouchDetector d, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    public interface GestureListener {

        boolean onTapDetected(TouchDetector d, MotionEvent e);

        boolean onFlingDetected(TouchDetector d, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }
}
