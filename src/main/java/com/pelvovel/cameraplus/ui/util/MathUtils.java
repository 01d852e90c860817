package com.pelvovel.cameraplus.ui.util;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * The turn in (-180, 180] that takes fromAngle to toAngle. fromAngle may have built up past
     * 360 over earlier turns, e.g. from 0 to 270 gives -90 and from 450 to 0 gives -90.
     */
    public static float getShortestRotation(float fromAngle, float toAngle) {
        float delta = (toAngle - fromAngle) % 360f;
        if (delta > 180f) {
            delta -= 360f;
        } else if (delta <= -180f) {
            delta += 360f;
        }
        return delta;
    }
}
