// Part of the camera stand-in (a device that can't be had under Robolectric): the made-up
// camera's auto-exposure and autofocus, advanced one frame per request as a camera's 3A does.
// AE searches for a few frames, then converges; a precapture trigger runs a short metering
// sequence. Continuous AF scans, then focuses; a trigger locks focus (at once when already
// focused) until cancelled; AUTO mode scans on a trigger and locks. A fixed-focus camera stays
// INACTIVE.
package com.pelvovel.stubs.camera;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import org.robolectric.shadows.TotalCaptureResultBuilder;

final class AutoControls {
    private static final int SETTLE_FRAMES = 3;

    private final boolean hasAutofocus;
    private int aeState = CaptureResult.CONTROL_AE_STATE_SEARCHING;
    private int aeFramesLeft = SETTLE_FRAMES;
    private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private int afFramesLeft = SETTLE_FRAMES;
    private boolean afLockPending;

    AutoControls(boolean hasAutofocus) {
        this.hasAutofocus = hasAutofocus;
    }

    /**
     * The result holds only the AE state, AF state and sensor timestamp, so any other key read
     * from it gives null, whereas a camera2 device's result also reports the request's other
     * settings.
     */
    TotalCaptureResult process(CaptureRequest request, long timestampNanos) {
        advanceExposure(request);
        advanceFocus(request);
        return TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AE_STATE, aeState)
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.SENSOR_TIMESTAMP, timestampNanos)
                .build();
    }

    /**
     * CONTROL_AE_LOCK is never read, so a locked exposure never reports AE_STATE_LOCKED as a
     * camera2 device does.
     */
    private void advanceExposure(CaptureRequest request) {
        Integer mode = request.get(CaptureRequest.CONTROL_AE_MODE);
        Integer trigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        if (mode != null && mode == CaptureRequest.CONTROL_AE_MODE_OFF) {
            aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE;
            aeFramesLeft = SETTLE_FRAMES;
        } else if (trigger != null && trigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
            aeState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            aeFramesLeft = 2;
        } else if (trigger != null && trigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL) {
            aeState = CaptureResult.CONTROL_AE_STATE_SEARCHING;
            aeFramesLeft = SETTLE_FRAMES;
        } else if (aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED && --aeFramesLeft <= 0) {
            aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        }
    }

    private void advanceFocus(CaptureRequest request) {
        Integer mode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (!hasAutofocus || mode == null || mode == CaptureRequest.CONTROL_AF_MODE_OFF
                || mode == CaptureRequest.CONTROL_AF_MODE_EDOF) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            return;
        }
        boolean continuous = mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                || mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        boolean locked = afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            if (!continuous) {
                afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
                afFramesLeft = 2;
            } else if (locked || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            } else {
                afLockPending = true;
            }
            return;
        }
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            afLockPending = false;
            return;
        }
        if (locked) {
            return;
        }
        if (continuous) {
            if (afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
                    && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN;
                afFramesLeft = SETTLE_FRAMES;
            } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN && --afFramesLeft <= 0) {
                afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
            }
            if (afLockPending && afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                afLockPending = false;
            }
        } else if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
            if (--afFramesLeft <= 0) {
                // A scan here always ends FOCUSED_LOCKED; a camera2 device may end it
                // NOT_FOCUSED_LOCKED.
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            }
        } else {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        }
    }
}
