// Stand-in for almeros android-gesture-detectors (MoveGestureDetector): reports a drag and the movement of the pointers' focus (centroid) between events.
package com.almeros.android.multitouch;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector extends BaseGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    private final OnMoveGestureListener mListener;
    private final PointF mFocusDelta = new PointF();

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                resetState();
                mPrevEvent = MotionEvent.obtain(event);
                updateStateByEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                mGestureInProgress = mListener.onMoveBegin(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mListener.onMoveEnd(this);
                resetState();
                break;
            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);
                // Calls onMove on every move, unlike the library, which skips a move whose
                // pressure falls too far below the previous event's.
                if (mListener.onMove(this)) {
                    consumeDelta();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);
        // The centroid jumps when a finger is added or lifted, so only equal pointer counts give a delta.
        if (mPrevEvent.getPointerCount() == mCurrEvent.getPointerCount()) {
            PointF prev = focus(mPrevEvent);
            PointF now = focus(mCurrEvent);
            mFocusDelta.set(now.x - prev.x, now.y - prev.y);
        } else {
            mFocusDelta.set(0, 0);
        }
    }

    /** Movement of the focus since the last consumed move. */
    public PointF getFocusDelta() {
        return new PointF(mFocusDelta.x, mFocusDelta.y);
    }

    private static PointF focus(MotionEvent event) {
        float x = 0;
        float y = 0;
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        return new PointF(x / count, y / count);
    }
}
