/*
 * Carries the screen orientation, location, overlay, front-camera and AR flags that accompany a
 * photo capture. It also times that capture with a Firebase Performance trace. startRequest begins
 * the trace and finishRequest stops it, so they are meant to be called in that order.
 */
package com.pelvovel.goldcamera.camera;

import android.os.Bundle;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.overlay.Overlay;

/**
 * Contains additional parameters which need to be included in a capture request
 */
public class CaptureRequest {
    private ScreenOrientation screenOrientation;
    private GeoLocation geoLocation;
    private Overlay overlay;
    private boolean frontCamera;
    private boolean arMode;

    private Trace trace;

    public CaptureRequest(ScreenOrientation screenOrientation, GeoLocation geoLocation, Overlay overlay, boolean frontCamera, boolean arMode) {
        this.screenOrientation = screenOrientation;
        this.geoLocation = geoLocation;
        this.overlay = overlay;
        this.frontCamera = frontCamera;
        this.arMode = arMode;
    }

    /**
     * Does nothing if startRequest was never called, because the trace is still null.
     */
    public void finishRequest() {
        if (trace != null) {
            trace.stop();
        }
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public boolean isArMode() {
        return arMode;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    /**
     * Each call creates a new trace named "takePhoto" and replaces any earlier one. The trace is
     * tagged with the flash, timer, HDR, effects and direction values from the event reporter's
     * default parameters as they stand at this moment.
     */
    public void startRequest() {
        trace = FirebasePerformance.getInstance().newTrace("takePhoto");
        Bundle defaultBundle = CameraPlusUI.getPlatform().getEventReporter().getDefaultParameters();
        trace.putAttribute("camera_flash", defaultBundle.getString("camera_flash"));
        // The timer is stored as an int, but trace attributes must be strings, so it is converted
        // here.
        trace.putAttribute("camera_timer", Integer.toString(defaultBundle.getInt("camera_timer")));
        trace.putAttribute("camera_hdr", defaultBundle.getString("camera_hdr"));
        trace.putAttribute("camera_effects", defaultBundle.getString("camera_effects"));
        trace.putAttribute("camera_direction", defaultBundle.getString("camera_direction"));
        trace.start();
    }

}
