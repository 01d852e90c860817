package com.pelvovel.goldcamera.camera.session;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.common.Callback;

import java.util.List;

import timber.log.Timber;

/**
 * Owns the one capture session of the preview. Every idle point of the live session (after
 * configuration and after stopRepeating drains) is reported to the listener, which drives the
 * preview states.
 */
public class SessionController extends CameraCaptureSession.StateCallback {

    public interface SessionReadyListener {
        void onReady(@NonNull CameraCaptureSession session);
    }

    private final SessionReadyListener listener;
    private CameraCaptureSession session;
    private CameraCaptureSession closingSession;
    private Callback<CameraCaptureSession> startCallback;
    private Callback<Void> stopCallback;

    public SessionController(SessionReadyListener listener) {
        this.listener = listener;
    }

    /**
     * Null while no session is configured, and from the moment stopSession is called.
     */
    @Nullable
    public CameraCaptureSession getSession() {
        return session;
    }

    /**
     * The callback gets the configured session, or null when configuration fails.
     */
    public void startSession(CameraDevice device, List<Surface> surfaces, Handler handler,
                             Callback<CameraCaptureSession> callback) {
        startCallback = callback;
        try {
            device.createCaptureSession(surfaces, this, handler);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            Timber.e(e);
            startCallback = null;
            callback.onComplete(null);
        }
    }

    /**
     * Closes the session; the callback runs once it is closed (at once when there is none).
     */
    public void stopSession(Callback<Void> callback) {
        if (session == null) {
            callback.onComplete(null);
            return;
        }
        stopCallback = callback;
        closingSession = session;
        // Cleared first, so ready events of the closing session reach no state.
        session = null;
        closingSession.close();
    }

    @Override
    public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
        Timber.v("Capture session configured");
        session = cameraCaptureSession;
        Callback<CameraCaptureSession> callback = startCallback;
        startCallback = null;
        if (callback != null) {
            callback.onComplete(cameraCaptureSession);
        }
    }

    @Override
    public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
        Timber.e("Capture session configuration failed");
        Callback<CameraCaptureSession> callback = startCallback;
        startCallback = null;
        if (callback != null) {
            callback.onComplete(null);
        }
    }

    @Override
    public void onReady(@NonNull CameraCaptureSession cameraCaptureSession) {
        if (cameraCaptureSession == session) {
            listener.onReady(cameraCaptureSession);
        }
    }

    @Override
    public void onClosed(@NonNull CameraCaptureSession cameraCaptureSession) {
        Timber.v("Capture session closed");
        // A session also closes when the device closes or a newer session replaces it.
        if (cameraCaptureSession == session) {
            session = null;
        }
        if (cameraCaptureSession == closingSession) {
            closingSession = null;
            Callback<Void> callback = stopCallback;
            stopCallback = null;
            if (callback != null) {
                callback.onComplete(null);
            }
        }
    }
}
