/*
 * Base type for the preview's states: PreviewController forwards each command and callback to the
 * current instance, passing itself and the SharedProperties that all states operate on. Subclasses
 * must implement the commands and the vision-thread start and release, while the three
 * notification hooks onSessionReady, onStateSet and onSurfaceChanged do nothing unless overridden.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraCaptureSession;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

import java.io.File;

public abstract class PreviewState {
    public abstract void capturePhoto(PreviewController PreviewController, SharedProperties sharedProperties, Callback<byte[]> callback);

    public abstract void changePreviewMode(PreviewController PreviewController, SharedProperties sharedProperties, PreviewMode previewMode, Callback<Boolean> callback);

    public void onSessionReady(PreviewController PreviewController, SharedProperties sharedProperties, CameraCaptureSession cameraCaptureSession) {

    }

    /**
     * Invoked by PreviewController.setPreviewState right after this state becomes current.
     */
    public void onStateSet(PreviewController PreviewController, SharedProperties sharedProperties) {
    }

    /**
     * Receives the size that surfaceChanged has already stored in sharedProperties.
     */
    public void onSurfaceChanged(PreviewController PreviewController, SharedProperties sharedProperties, Size surfaceSize) {
    }

    /**
     * Called by PreviewController.setMlVisionController only when an existing vision controller is
     * being cleared.
     */
    public abstract void releaseVisionProcessThread(SharedProperties sharedProperties);

    public abstract void start(PreviewController PreviewController, SharedProperties sharedProperties, PreviewMode previewMode, PreviewConfig previewConfig, Callback<Boolean> callback);

    public abstract void startRecording(PreviewController PreviewController, SharedProperties sharedProperties, File videoFile, File thumbnailFile, ScreenOrientation screenOrientation, CaptureMode captureMode, Callback<Boolean> callback);

    public abstract void startVisionProcessThread(SharedProperties sharedProperties);

    public abstract void stop(PreviewController PreviewController, SharedProperties sharedProperties, Callback<Boolean> callback);

    public abstract void stopRecording(PreviewController PreviewController, SharedProperties sharedProperties, Callback<Long> callback);

    public abstract void updatePreview(PreviewController PreviewController, SharedProperties sharedProperties, PreviewConfig previewConfig, Callback<Boolean> callback);
}
