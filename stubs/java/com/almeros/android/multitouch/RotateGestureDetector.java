// Stand-in for almeros android-gesture-detectors (RotateGestureDetector): reports a two-finger rotation and the angle between the previous and current pointer lines.
package com.almeros.android.multitouch;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector extends TwoFingerGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener mListener;
    private boolean mSloppyGesture;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN:
                begin(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture rejected as sloppy starts once the fingers have left the edge.
                if (mSloppyGesture) {
                    begin(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSloppyGesture = false;
                break;
            default:
                break;
        }
    }

    private void begin(MotionEvent event) {
        resetState();
        mPrevEvent = MotionEvent.obtain(event);
        updateStateByEvent(event);
        mSloppyGesture = isSloppyGesture(event);
        if (!mSloppyGesture) {
            mGestureInProgress = mListener.onRotateBegin(this);
        }
    }

    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mListener.onRotateEnd(this);
                resetState();
                mSloppyGesture = false;
                break;
            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);
                if (mListener.onRotate(this)) {
                    consumeDelta();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Angle in degrees from the previous to the current line between pointer 0 and pointer 1,
     * in (-180, 180]; positive is clockwise on screen, the direction of View.setRotation.
     */
    public float getRotationDegreesDelta() {
        // The library subtracts the current angle from the previous one and does not wrap the
        // result, so its sign is the opposite of this stub's.
        double delta = Math.toDegrees(Math.atan2(mCurrFingerDiffY, mCurrFingerDiffX)
                - Math.atan2(mPrevFingerDiffY, mPrevFingerDiffX));
        if (delta > 180) {
            delta -= 360;
        } else if (delta <= -180) {
            delta += 360;
        }
        return (float) delta;
    }
}
