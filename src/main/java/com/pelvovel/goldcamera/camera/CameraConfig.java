/*
 * Picks the camera output size and auto-exposure fps range that best match a requested size and
 * frame rate, from the lists held in a CameraInfo. The static factory createCameraConfig first
 * works out whether the sensor and display orientations differ by a quarter turn, and exchanges
 * the requested width and height if so. It then calls selectSize and selectFpsRange, each first
 * with a strict filter and then without it. The result is an immutable holder, or null when either
 * choice fails.
 */
package com.pelvovel.goldcamera.camera;

import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import timber.log.Timber;

/**
 * Use to determine the best image and fps size based on camera parameters
 */
public class CameraConfig {
    /**
     * Null is never stored here, because the factory returns null instead of building a config
     * without an fps range.
     */
    private Range<Integer> bestFpsRange;
    private Size bestSize;
    /**
     * True when the sensor is rotated a quarter turn against the display, meaning bestSize was
     * matched against the requested size with width and height exchanged.
     */
    private boolean swappedDimensions;
    private CameraInfo cameraInfo;

    private CameraConfig(CameraInfo cameraInfo, Size bestSize, Range<Integer> bestFpsRange, boolean swappedDimensions) {
        this.cameraInfo = cameraInfo;
        this.bestSize = bestSize;
        this.bestFpsRange = bestFpsRange;
        this.swappedDimensions = swappedDimensions;
    }

    /**
     * Chooses the range whose integer midpoint is nearest to fps, and ties keep the earlier range.
     * For example, with fps 30, a range of 15 to 30 (midpoint 22, diff 8) loses to 24 to 30
     * (midpoint 27, diff 3). Returns null for a null or empty array, or when onlyVariableFps
     * rejects every entry.
     */
    private static Range<Integer> selectFpsRange(Range<Integer>[] fpsRanges, int fps, boolean onlyVariableFps) {
        Range<Integer> bestFpsRange = null;
        int elementDiff;
        int minDiff = -1;

        if (fpsRanges == null || fpsRanges.length == 0) {
            Timber.e("Empty or null fps ranges");

        } else {
            for (Range<Integer> element : fpsRanges) {
                elementDiff = Math.abs(fps - ((element.getLower() + element.getUpper()) / 2));

                if (onlyVariableFps) {
                    // Fixed ranges such as 30 to 30 are skipped here even when their diff would be
                    // 0.
                    if (!element.getLower().equals(element.getUpper())) {
                        if (bestFpsRange == null || elementDiff < minDiff) {
                            bestFpsRange = element;
                            minDiff = elementDiff;
                        }
                    }
                } else {
                    if (bestFpsRange == null || elementDiff < minDiff) {
                        bestFpsRange = element;
                        minDiff = elementDiff;
                    }
                }
            }
        }

        return bestFpsRange;
    }

    /**
     * Compares candidates by pixel area, using long arithmetic so that large products cannot
     * overflow int. With checkAspect, only sizes whose reduced width:height ratio equals the
     * request's can win, so 1280x720 qualifies for a 1920x1080 request. Its diff is 2,073,600 -
     * 921,600 = 1,152,000.
     */
    private static Size selectSize(Size[] sizes, Size requestSize, boolean checkAspect) {
        Size bestSize = null;
        Rational aspectRational = new Rational(requestSize.getWidth(), requestSize.getHeight());

        long minDiff = -1;
        long elementDiff;
        if (sizes == null || sizes.length == 0) {
            Timber.e("Empty or null sizes");
        } else {
            for (Size element : sizes) {
                elementDiff = Math.abs(((long) requestSize.getWidth() * requestSize.getHeight())
                        - ((long) element.getWidth() * element.getHeight()));
                if (checkAspect) {
                    Rational rational = new Rational(element.getWidth(), element.getHeight());
                    if (aspectRational.equals(rational)) {
                        if (bestSize == null || elementDiff < minDiff) {
                            bestSize = element;
                            minDiff = elementDiff;

                            // An exact area match cannot be beaten, so the scan stops early. Only
                            // the aspect-checked branch does this.
                            if (minDiff == 0) {
                                break;
                            }
                        }
                    }
                } else {
                    if (bestSize == null || elementDiff < minDiff) {
                        bestSize = element;
                        minDiff = elementDiff;
                    }
                }
            }
        }

        return bestSize;
    }

    public static CameraConfig createCameraConfig(CameraInfo cameraInfo, int displayRotation, Size desiredSize, int desiredFps) {

        boolean swappedDimensions = false;
        // A display rotation of 0 or 180 paired with a sensor at 90 or 270, or the reverse
        // pairing, means the axes are crossed. An unknown rotation is logged and treated as not
        // swapped.
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (cameraInfo.getSensorOrientation() == 90 || cameraInfo.getSensorOrientation() == 270) {
                    swappedDimensions = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (cameraInfo.getSensorOrientation() == 0 || cameraInfo.getSensorOrientation() == 180) {
                    swappedDimensions = true;
                }
                break;
            default:
                Timber.e("Display rotation is invalid: %d", displayRotation);
        }

        int sizeWidth = desiredSize.getWidth();
        int sizeHeight = desiredSize.getHeight();

        // For example, rotation 0 with a 90-degree sensor turns a desired 1080x1920 into a
        // 1920x1080 request.
        if (swappedDimensions) {
            sizeWidth = desiredSize.getHeight();
            sizeHeight = desiredSize.getWidth();
        }

        Size bestSize = selectSize(cameraInfo.getAvailableSizes(), new Size(sizeWidth, sizeHeight), true);

        // If no size shares the requested aspect ratio, the closest area of any ratio is used
        // instead.
        if (bestSize == null) {
            bestSize = selectSize(cameraInfo.getAvailableSizes(), new Size(sizeWidth, sizeHeight), false);
        }

        Range<Integer> bestFpsRange = selectFpsRange(cameraInfo.getFpsRanges(), desiredFps, true);

        // If no variable range exists, a fixed range is accepted as a fallback.
        if (bestFpsRange == null) {
            bestFpsRange = selectFpsRange(cameraInfo.getFpsRanges(), desiredFps, false);
        }

        CameraConfig cameraConfig = null;
        if (bestSize == null || bestFpsRange == null) {
            Timber.e("Best size or fps not found");
        } else {
            Timber.v("Best size %dx%d", bestSize.getWidth(), bestSize.getHeight());
            cameraConfig = new CameraConfig(cameraInfo, bestSize, bestFpsRange, swappedDimensions);
        }

        return cameraConfig;
    }

    public Range<Integer> getBestFpsRange() {
        return bestFpsRange;
    }

    public Size getBestSize() {
        return bestSize;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public boolean isSwappedDimensions() {
        return swappedDimensions;
    }
}
