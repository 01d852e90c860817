package com.pelvovel.cameraplus.sdk.moveableprop.multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports turns of the line through the first two fingers down.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotateBegin(RotateGestureDetector detector);

        /**
         * Returning false keeps the reference angle, so the next delta includes this one.
         */
        boolean onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final OnRotateGestureListener listener;
    private float previousAngle;
    private float rotationDelta;
    private boolean inProgress;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Angle in degrees of the line from the first to the second remaining finger, screen y down.
     */
    private static float angle(MotionEvent event) {
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int first = skip == 0 ? 1 : 0;
        int second = skip == 0 || skip == 1 ? 2 : 1;
        return (float) Math.toDegrees(Math.atan2(
                event.getY(second) - event.getY(first), event.getX(second) - event.getX(first)));
    }

    private void end() {
        if (inProgress) {
            listener.onRotateEnd(this);
            inProgress = false;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger changes nothing; the first two still make the line.
                if (event.getPointerCount() == 2) {
                    previousAngle = angle(event);
                    rotationDelta = 0;
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    float current = angle(event);
                    // Counter-clockwise on screen is positive, and crossing ±180 is not a jump.
                    float delta = previousAngle - current;
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta <= -180) {
                        delta += 360;
                    }
                    rotationDelta = delta;
                    if (listener.onRotate(this)) {
                        previousAngle = current;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    end();
                } else {
                    previousAngle = angle(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                end();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Turn since the last consumed rotation, in degrees; counter-clockwise on screen is positive.
     */
    public float getRotationDegreesDelta() {
        return rotationDelta;
    }
}
