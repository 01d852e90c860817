/*
 * Preview state used while the camera is closed: being set tears down any session and camera, and
 * start opens a camera to leave it. start picks the first camera whose facing matches the config,
 * opens it on the camera handler and, once it is open, fills the shared properties and hands
 * control to a photo, video or AR state with the caller's callback. Other operations answer at
 * once with a failure or neutral value, except updatePreview, which stores the config. The
 * constructor's callback learns when teardown has finished, at most once.
 */
package com.pelvovel.goldcamera.camera.preview;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraInfo;

import java.io.File;

public class OffPreviewState extends PreviewState {
    /**
     * Lets start run only once per instance; later calls get false.
     */
    private boolean started;

    private Callback<Boolean> callback;

    public OffPreviewState(Callback<Boolean> callback) {
        this.callback = callback;
    }

    /**
     * Clearing the field makes the constructor's callback fire at most once.
     */
    private void notifyCallback(Boolean completed) {
        if (callback != null) {
            callback.onComplete(completed);
            callback = null;
        }
    }

    @Override
    public void start(PreviewController controller, SharedProperties sharedProperties,
                      PreviewMode previewMode, PreviewConfig config, Callback<Boolean> callback) {
        if (!started) {
            started = true;

            // Resources are created before the camera opens; stop releases them on every path.
            sharedProperties.createResources();

            CameraInfo cameraInfo = null;
            // Takes the first camera whose facing matches the config; with none, the callback gets
            // false.
            for (CameraInfo info : sharedProperties.getCameraController().getCameraInfoList()) {
                if (info.isFrontFacing() == config.isFrontFacing()) {
                    cameraInfo = info;
                    break;
                }
            }

            if (cameraInfo != null) {
                final CameraInfo finalCameraInfo = cameraInfo;
                sharedProperties.getCameraController()
                        .open(cameraInfo, sharedProperties.getCameraHandler(), device -> {
                    if (device != null) {
                        sharedProperties.setPreviewMode(previewMode);

                        PreviewUtil.populateProperties(sharedProperties, finalCameraInfo, config);

                        PreviewState state;
                        // A mode other than photo, video or AR returns here without calling the
                        // callback or changing state.
                        if (sharedProperties.getPreviewMode() == PreviewMode.PHOTO)
                            state = new PhotoPreviewState(callback);
                        else if (sharedProperties.getPreviewMode() == PreviewMode.VIDEO)
                            state = new VideoPreviewState(callback);
                        else if (sharedProperties.getPreviewMode() == PreviewMode.AR)
                            state = new ARPreviewState(callback);
                        else
                            return;

                        // The new state now holds the caller's callback.
                        controller.setPreviewState(state);
                    } else
                        callback.onComplete(false);
                });
            } else
                callback.onComplete(false);
        } else
            callback.onComplete(false);
    }

    @Override
    public void updatePreview(PreviewController controller,
                              SharedProperties sharedProperties, PreviewConfig config,
                              Callback<Boolean> callback) {

        // Only stored, for use when the preview starts.
        sharedProperties.setPreviewConfig(config);
        callback.onComplete(true);
    }

    @Override
    public void capturePhoto(PreviewController controller,
                             SharedProperties sharedProperties, Callback<byte[]> callback) {
        // No camera is open, so there is no photo.
        callback.onComplete(null);
    }

    @Override
    public void changePreviewMode(PreviewController controller, SharedProperties sharedProperties,
                                  PreviewMode mode, Callback<Boolean> callback) {
        callback.onComplete(false);
    }

    @Override
    public void startRecording(PreviewController controller,
                               SharedProperties sharedProperties, File outputFile, File overlayFile,
                               ScreenOrientation orientation, CaptureMode captureMode,
                               Callback<Boolean> callback) {

        callback.onComplete(false);
    }

    @Override
    public void stopRecording(PreviewController controller,
                              SharedProperties sharedProperties, Callback<Long> callback) {
        // No recording runs in this state, so 0 ms is reported.
        callback.onComplete(0L);
    }

    @Override
    public void onStateSet(PreviewController controller, SharedProperties sharedProperties) {
        super.onStateSet(controller, sharedProperties);

        // Entering this state releases the camera and reports the result to the constructor's
        // callback.
        stop(controller, sharedProperties, b -> notifyCallback(b));
    }

    @Override
    public void stop(PreviewController controller,
                     SharedProperties sharedProperties, Callback<Boolean> callback) {

        // Each path stops the session if there is one, then closes the device if there is one,
        // releases resources last and reports true.
        if (sharedProperties.getSessionController().getSession() != null) {
            sharedProperties.getSessionController().stopSession(b -> {
                // The device is checked only after the session has stopped, inside its callback.
                if (sharedProperties.getCameraController().getDevice() != null) {
                    sharedProperties.getCameraController().close(d -> {
                        sharedProperties.releaseResources();
                        callback.onComplete(true);
                    });
                } else {
                    sharedProperties.releaseResources();
                    callback.onComplete(true);
                }
            });
        } else if (sharedProperties.getCameraController().getDevice() != null) {
            sharedProperties.getCameraController().close(d -> {
                sharedProperties.releaseResources();
                callback.onComplete(true);
            });
        } else {
            sharedProperties.releaseResources();
            callback.onComplete(true);
        }
    }

    @Override
    public void startVisionProcessThread(SharedProperties sharedProperties) {
        // Do nothing
    }

    @Override
    public void releaseVisionProcessThread(SharedProperties sharedProperties) {
        // Do nothing
    }
}
