// Stand-in for almeros android-gesture-detectors (BaseGestureDetector): keeps the previous and current MotionEvent and routes each event to the start or in-progress handler.
package com.almeros.android.multitouch;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseGestureDetector {
    protected final Context mContext;
    protected boolean mGestureInProgress;
    /** The event the last reported delta was measured from (advanced when a listener consumes it). */
    protected MotionEvent mPrevEvent;
    /** A copy of the latest event. */
    protected MotionEvent mCurrEvent;

    public BaseGestureDetector(Context context) {
        mContext = context;
    }

    /** Feeds an event to the detector; always returns true so the rest of the gesture keeps coming. */
    public boolean onTouchEvent(MotionEvent event) {
        final int actionCode = event.getActionMasked();
        if (mGestureInProgress) {
            handleInProgressEvent(actionCode, event);
        } else {
            handleStartProgressEvent(actionCode, event);
        }
        return true;
    }

    protected abstract void handleStartProgressEvent(int actionCode, MotionEvent event);

    protected abstract void handleInProgressEvent(int actionCode, MotionEvent event);

    /** Makes a copy of curr the current event; the previous event is kept until a listener consumes the change. */
    protected void updateStateByEvent(MotionEvent curr) {
        // Records no event time or pressure, unlike the library's detector, which also keeps the
        // time delta and the current and previous pressure here.
        if (mCurrEvent != null) {
            mCurrEvent.recycle();
        }
        mCurrEvent = MotionEvent.obtain(curr);
        if (mPrevEvent == null) {
            mPrevEvent = MotionEvent.obtain(curr);
        }
    }

    /** Called when a listener consumed the change: the current event becomes the previous one. */
    void consumeDelta() {
        if (mCurrEvent != null) {
            if (mPrevEvent != null) {
                mPrevEvent.recycle();
            }
            mPrevEvent = MotionEvent.obtain(mCurrEvent);
        }
    }

    protected void resetState() {
        if (mPrevEvent != null) {
            mPrevEvent.recycle();
            mPrevEvent = null;
        }
        if (mCurrEvent != null) {
            mCurrEvent.recycle();
            mCurrEvent = null;
        }
        mGestureInProgress = false;
    }
}
