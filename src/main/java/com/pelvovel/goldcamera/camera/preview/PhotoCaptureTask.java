/*
 * Runs one still-photo capture as a state machine driven by camera2 results. start() sends an
 * auto-exposure precapture trigger, and the owner then passes each repeating-preview
 * TotalCaptureResult to onCaptureCompleted. That method steps through the exposure states, may
 * trigger autofocus, and finally locks by stopping the repeating request. When the session next
 * reports ready, onSessionReady fires the still request into the photo ImageReader, and
 * onImageAvailable hands the bytes to the image callback. A follow-up preview request then cancels
 * the AF and AE triggers before the done callback runs; failures report null instead.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.FlashState;

import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * Each instance handles a single capture: start() acts only from IDLE and nothing moves the state
 * back to IDLE, so every photo needs a new task.
 */
public class PhotoCaptureTask implements ImageReader.OnImageAvailableListener {
    /**
     * Normal order is IDLE, STARTING_PRECAPTURE, WAITING_PRECAPTURE, WAITING_NON_PRECAPTURE,
     * optionally WAITING_FOCUS and FOCUSING, then LOCKED and DONE.
     */
    private enum CaptureState {
        IDLE, STARTING_PRECAPTURE, WAITING_PRECAPTURE, WAITING_NON_PRECAPTURE, WAITING_FOCUS, FOCUSING, LOCKED, DONE
    }

    private SharedProperties properties;
    /**
     * Written from camera-handler capture callbacks and read by onCaptureCompleted and
     * onSessionReady, so it carries the progress between those separate callbacks.
     */
    private CaptureState state;
    private Callback<byte[]> imageCallback;
    private Callback<Void> doneCallback;
    /**
     * Wall-clock milliseconds when the precapture request actually started; zero means no timeout
     * is armed, and it is reset to zero once a timeout fires so it triggers only once.
     */
    private long captureStartTime;
    
    public PhotoCaptureTask(SharedProperties properties, Callback<byte[]> imageCallback,
                            Callback<Void> doneCallback) {
        this.properties = properties;
        this.imageCallback = imageCallback;
        this.doneCallback = doneCallback;

        this.state = CaptureState.IDLE;
    }

    /**
     * Called once from onSessionReady after the repeating preview has been stopped, so the still
     * request has the session to itself.
     */
    private void captureStill() {
        try {
            CaptureRequest.Builder stillRequest = properties.getCameraController()
                    .getDevice()
                    .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Targets only the photo reader, so the resulting frame reaches onImageAvailable and
            // not the preview surface.
            stillRequest.addTarget(properties.getPhotoImageReader().getSurface());
            PreviewUtil.applyCaptureSettings(stillRequest, properties.getPreviewConfig(), true);

            // FLASH_MODE_SINGLE fires the flash for this one frame only when the user turned flash
            // ON.
            if (properties.getPreviewConfig().getFlashState() == FlashState.ON) {
                stillRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }

            properties.getSessionController().getSession()
                    .capture(stillRequest.build(), new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                       @NonNull CaptureRequest request,
                                                       @NonNull TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);

                            // After the still completes, a one-off preview request cancels the AF
                            // and AE triggers started earlier, so later preview frames are no
                            // longer held by them.
                            try {
                                CaptureRequest.Builder previewRequest = properties.getCameraController()
                                        .getDevice()
                                        .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                previewRequest.addTarget(properties.getSurfaceView().getHolder().getSurface());
                                PreviewUtil.applyCaptureSettings(previewRequest, properties.getPreviewConfig(), true);
                                previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

                                // The AE precapture cancel value exists only from API 23 (M), so
                                // older devices send just the AF cancel.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    previewRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
                                }

                                properties.getSessionController().getSession()
                                        .capture(previewRequest.build(),
                                                new CameraCaptureSession.CaptureCallback() {
                                                    @Override
                                                    public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                                                   @NonNull CaptureRequest request,
                                                                                   @NonNull TotalCaptureResult result) {
                                                        super.onCaptureCompleted(session, request, result);
                                                        // Signals the owner that the sequence is over; the
                                                        // owner then restarts the repeating preview.
                                                        doneCallback.onComplete(null);
                                                    }
                                                }, properties.getCameraHandler());
                            } catch (CameraAccessException e) {
                                Timber.e(e);
                                // Only the done callback is reported here because the still was
                                // already captured and its image can still arrive through
                                // onImageAvailable.
                                doneCallback.onComplete(null);
                            }
                        }
                    }, null);
        } catch (CameraAccessException e) {
            Timber.e(e);
            // Both callbacks get null so the owner can restart preview and the caller learns no
            // photo was taken.
            doneCallback.onComplete(null);
            imageCallback.onComplete(null);
        }
    }

    // Advances the precapture state machine; locks once auto-exposure has settled or the request timed out
    private void handleAeState(Integer aeState) {
        // The timeout counts from the start of precapture, e.g. start at 1000 ms and a result at
        // 11001 ms gives 10001 > 10000, so capture locks with whatever exposure it has.
        if (captureStartTime > 0 &&
                System.currentTimeMillis() - captureStartTime > 10000L) {
            // The request has timed out.
            captureStartTime = 0;

        } else if (state == CaptureState.WAITING_PRECAPTURE &&
                (aeState == null ||
                        aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                        aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED)) {
            // First phase: once AE reports precapture, flash-required or converged (or no AE state
            // at all), wait for it to leave the precapture state.
            state = CaptureState.WAITING_NON_PRECAPTURE;
            return;

        } else if (state == CaptureState.WAITING_NON_PRECAPTURE &&
                (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE)) {
            // With a metering rectangle set, autofocus is skipped and capture locks straight away;
            // without one, an AF trigger is sent first.
            if (properties.getPreviewConfig().getMeteringRectangle() == null) {
                state = CaptureState.WAITING_FOCUS;
                triggerAutofocus();
                return;
            }

        } else {
            // Any other state, or AE still in precapture, leaves everything unchanged until the
            // next result.
            return;
        }

        // Reached on timeout or on settled AE with a metering rectangle; stopping the repeating
        // request makes the session ready, which drives onSessionReady into the still capture.
        state = CaptureState.LOCKED;
        abortCapture();
    }

    // Locks once autofocus has finished or the request timed out
    private void handleAfState(Integer afState) {
        boolean shouldLock;

        // A null AF state does not count as finished, so without AF data only the timeout ends
        // focusing.
        if (afState != null &&
                (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE ||
                afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
            shouldLock = true;

        } else {
            shouldLock = false;
        }

        // Shares the clock started at precapture, so the 10 s limit covers the exposure and focus
        // phases together.
        if (captureStartTime > 0 &&
                System.currentTimeMillis() - captureStartTime > 10000L) {
            // The request has timed out.
            captureStartTime = 0;
            shouldLock = true;

        } else if (shouldLock == false) {
            return;
        }

        state = CaptureState.LOCKED;
        abortCapture();
    }

    /**
     * On success it returns with both callbacks still pending, because the session-ready event
     * that follows continues the capture; a missing session or a failed stop ends the capture with
     * null results.
     */
    private void abortCapture() {
        if (properties.getSessionController().getSession() != null) {
            try {
                properties.getSessionController().getSession().stopRepeating();
                return;
            } catch (CameraAccessException e) {
                Timber.e(e);
            }

        } else {
            Timber.e("startCapture failed. Session already closed.");
        }

        doneCallback.onComplete(null);
        imageCallback.onComplete(null);
    }

    /**
     * Sends a single AF start trigger on the preview surface; results keep arriving through the
     * repeating request.
     */
    private void triggerAutofocus() {
        try {
            CaptureRequest.Builder afRequest = properties.getCameraController()
                    .getDevice()
                    .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            afRequest.addTarget(properties.getSurfaceView().getHolder().getSurface());
            PreviewUtil.applyCaptureSettings(afRequest, properties.getPreviewConfig(), true);
            afRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

            properties.getSessionController().getSession()
                    .capture(afRequest.build(), new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureStarted(@NonNull CameraCaptureSession session,
                                                     @NonNull CaptureRequest request, long timestamp,
                                                     long frameNumber) {
                            super.onCaptureStarted(session, request, timestamp, frameNumber);
                            // Results that arrive while WAITING_FOCUS are ignored, so
                            // handleAfState only runs after the trigger frame has actually
                            // started.
                            state = CaptureState.FOCUSING;
                        }
                    }, properties.getCameraHandler());
        } catch (CameraAccessException e) {
            Timber.e(e);
            doneCallback.onComplete(null);
            imageCallback.onComplete(null);
        }
    }

    /**
     * Processes update to TotalCaptureResult and takes a picture if possible.
     */
    public void onCaptureCompleted(TotalCaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

        // Results in every other state are ignored, including those before the precapture request
        // has started and after locking.
        if (state == CaptureState.WAITING_PRECAPTURE || state == CaptureState.WAITING_NON_PRECAPTURE) {
            handleAeState(aeState);

        } else if (state == CaptureState.FOCUSING) {
            handleAfState(afState);
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Copy the image's first plane to a byte array
        byte[] byteArray;
        // try-with-resources closes the Image so the reader's buffer slot is freed even if copying
        // fails.
        try (Image image = reader.acquireNextImage()) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // Sized from the buffer's remaining bytes, so the array holds exactly the plane's
            // data.
            byteArray = new byte[buffer.remaining()];
            buffer.get(byteArray);
        }

        // Runs on the processing handler thread that start() registered for this listener.
        imageCallback.onComplete(byteArray);
    }

    public void onSessionReady() {
        // Session-ready events in other states are ignored; setting DONE before captureStill stops
        // a second ready event from capturing twice.
        if (state == CaptureState.LOCKED) {
            state = CaptureState.DONE;
            captureStill();
        }
    }

    public void start() {
        if (state == CaptureState.IDLE) {
            state = CaptureState.STARTING_PRECAPTURE;
            // The listener is registered before any request is sent, so the still image cannot
            // arrive without a receiver.
            properties.getPhotoImageReader().setOnImageAvailableListener(this,
                    properties.getProcessingHandler());

            try {
                CaptureRequest.Builder precaptureSequence = properties.getCameraController()
                        .getDevice()
                        .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                precaptureSequence.addTarget(properties.getSurfaceView().getHolder().getSurface());
                PreviewUtil.applyCaptureSettings(precaptureSequence, properties.getPreviewConfig(), true);
                precaptureSequence.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

                properties.getSessionController().getSession()
                        .capture(precaptureSequence.build(), new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureStarted(@NonNull CameraCaptureSession session,
                                                         @NonNull CaptureRequest request, long timestamp,
                                                         long frameNumber) {
                                super.onCaptureStarted(session, request, timestamp, frameNumber);
                                // Moving to WAITING_PRECAPTURE only when the trigger frame starts
                                // means earlier repeating results are not mistaken for precapture
                                // progress.
                                state = CaptureState.WAITING_PRECAPTURE;
                                captureStartTime = System.currentTimeMillis();
                            }
                        }, properties.getCameraHandler());
            } catch (CameraAccessException e) {
                Timber.e(e);
                // Both callbacks get null so the owner clears the task and the caller sees the
                // failure.
                doneCallback.onComplete(null);
                imageCallback.onComplete(null);
            }
        }
    }
}
