package com.pelvovel.cameraplus.sdk.common;

/**
 * Device orientation in 90 degree steps. The names end up in cache file names, so they must not
 * change.
 */
public enum ScreenOrientation {
    PORTRAIT(0),
    LANDSCAPE(90),
    REVERSE_PORTRAIT(180),
    REVERSE_LANDSCAPE(270);

    private final int angle;

    ScreenOrientation(int angle) {
        this.angle = angle;
    }

    /**
     * The orientation nearest to the angle in degrees, e.g. 50 gives LANDSCAPE and 350 PORTRAIT.
     */
    public static ScreenOrientation fromAngle(int angle) {
        int normalized = ((angle % 360) + 360) % 360;
        int quadrant = ((normalized + 45) / 90) % 4;
        return values()[quadrant];
    }

    public int getAngle() {
        return angle;
    }

    public boolean isPortrait() {
        return this == PORTRAIT || this == REVERSE_PORTRAIT;
    }
}
