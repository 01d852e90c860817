/*
 * Drives the camera preview in photo mode as one state of the preview controller. onStateSet sizes
 * the surface to the video config's best size and opens a session over the preview surface and
 * both ImageReaders; onSessionReady then starts the repeating preview and reports success through
 * the stored callback. The repeating request passes every result to an active PhotoCaptureTask and
 * sends video-reader frames to the ML vision runnable. Mode changes and stop move to ENDING and
 * stop the repeating request, and the next session-ready event hands over to an Off, Video or AR
 * state; a camera-facing change goes through an Off state and restarts photo mode.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.FlashState;
import com.pelvovel.goldcamera.vision.MLVisionController;

import java.io.File;
import java.util.Arrays;

import timber.log.Timber;

public class PhotoPreviewState extends PreviewState implements ImageReader.OnImageAvailableListener {
    /**
     * STARTING until the first session is ready, SHOWING while previewing, ENDING once a handover
     * to another state has begun.
     */
    private enum PreviewPhase {
        STARTING, SHOWING, SWITCHING, ENDING
    }

    private PreviewPhase phase;
    /**
     * Set only when the session opened successfully; the SWITCHING branch of onSessionReady needs
     * it before resuming preview.
     */
    private boolean sessionConfigured;
    /**
     * Built once and reused, so its targets and listener are set up a single time while settings
     * are reapplied on every restart.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * One-shot: whoever reports through it sets it to null afterwards, so the caller hears at most
     * one result from this path.
     */
    private Callback<Boolean> stateCallback;
    /**
     * Non-null while a photo capture is running; it blocks new captures and receives the repeating
     * results.
     */
    private PhotoCaptureTask captureTask;
    private MLVisionController visionController;

    public PhotoPreviewState(Callback<Boolean> stateCallback) {
        this.stateCallback = stateCallback;

        this.phase = PreviewPhase.STARTING;
    }

    private void switchPreviewMode(PreviewController controller, SharedProperties properties,
                                   Callback<Boolean> callback) {
        try {
            // With an open session the handover is deferred: stopRepeating leads to onSessionReady
            // in ENDING, which picks the next state using the stored callback.
            if (properties.getSessionController().getSession() != null) {
                this.stateCallback = callback;
                properties.getSessionController().getSession().stopRepeating();

            } else {
                // Without a session there is nothing to stop, so the next state is installed at
                // once.
                PreviewState nextState;

                if (properties.getPreviewMode() == PreviewMode.OFF) {
                    // Reaching the off state reports false to the caller, guarded because the
                    // callback may be null.
                    nextState = new OffPreviewState((result) -> {
                        if (callback != null)
                            callback.onComplete(false);
                    });

                } else if (properties.getPreviewMode() == PreviewMode.VIDEO) {
                    // Disable flash if going from photo-mode to video-mode
                    properties.setPreviewConfig(new PreviewConfig.Builder(properties.getPreviewConfig())
                            .setFlashState(FlashState.OFF)
                            .build());
                    nextState = new VideoPreviewState(callback);

                } else if (properties.getPreviewMode() == PreviewMode.AR) {
                    nextState = new ARPreviewState(callback);

                } else {
                    return;
                }

                controller.setPreviewState(nextState);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Timber.e(e);
            // Cleared so a later session-ready event cannot report again after this failure was
            // reported.
            this.stateCallback = null;
            // The failure is reported to the callback passed in, not to any earlier stored one.
            callback.onComplete(false);
        }
    }

    private void onCaptureTaskDone(SharedProperties properties, Void result) {
        captureTask = null;
        // PhotoCaptureTask stopped the repeating request to lock, so preview must be restarted
        // here once the task finishes.
        startRepeatingPreview(properties);
    }

    private void onPreviewOff(Boolean aBoolean) {
        if (stateCallback != null) {
            stateCallback.onComplete(false);
        }
    }

    private void onSessionStarted(CameraCaptureSession result) {
        // A null session means opening failed; the pending caller is told false and the phase
        // stays unchanged.
        if (result == null) {
            if (stateCallback != null) {
                stateCallback.onComplete(false);
            }

        } else {
            sessionConfigured = true;
        }
    }

    private void startCaptureSession(SharedProperties properties) {
        // All three surfaces must be registered when the session is created because later requests
        // target the photo reader for stills and the video reader for vision frames.
        properties.getSessionController().startSession(properties.getCameraController().getDevice(),
                Arrays.asList(
                        properties.getSurfaceView().getHolder().getSurface(),
                        properties.getPhotoImageReader().getSurface(),
                        properties.getVideoImageReader().getSurface()
                ),
                properties.getCameraHandler(),
                this::onSessionStarted);
    }

    private void startRepeatingPreview(SharedProperties properties) {
        // Does nothing without a session; errors are only logged and no callback is reported.
        if (properties.getSessionController().getSession() != null) {
            try {
                if (previewRequestBuilder == null) {
                    previewRequestBuilder = properties.getCameraController()
                            .getDevice()
                            .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    previewRequestBuilder.addTarget(properties.getSurfaceView().getHolder().getSurface());
                    // The video reader receives every preview frame, which onImageAvailable
                    // forwards to the vision runnable.
                    previewRequestBuilder.addTarget(properties.getVideoImageReader().getSurface());
                    properties.getVideoImageReader().setOnImageAvailableListener(this,
                            properties.getProcessingHandler());
                }

                // Reapplied on every call, so a new preview config from updatePreview takes effect
                // on the next repeating request.
                PreviewUtil.applyCaptureSettings(previewRequestBuilder, properties.getPreviewConfig(), true);

                properties.getSessionController().getSession()
                        .setRepeatingRequest(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                                           @NonNull TotalCaptureResult result) {
                                super.onCaptureCompleted(session, request, result);

                                // This is the only source of results for PhotoCaptureTask's state
                                // machine; while no task exists they are dropped.
                                if(captureTask != null) {
                                    captureTask.onCaptureCompleted(result);
                                }
                            }
                        }, properties.getCameraHandler());
                // The vision thread is started only when an ML vision controller is present.
                if (properties.getMlVisionController() != null) {
                    startVisionProcessThread(properties);
                }
            } catch (CameraAccessException | IllegalStateException e) {
                Timber.e(e);
            }
        }
    }

    @Override
    public void capturePhoto(PreviewController controller, SharedProperties properties,
                             Callback<byte[]> callback) {
        // Capture is accepted only while the preview is showing and no capture is running;
        // otherwise null is returned at once.
        if (phase == PreviewPhase.SHOWING && captureTask == null) {
            // The done callback clears the task and restarts the repeating preview that the task
            // stopped.
            captureTask = new PhotoCaptureTask(properties, callback,
                    (Void result) -> onCaptureTaskDone(properties, result));
            captureTask.start();

        } else {
            callback.onComplete(null);
        }
    }

    @Override
    public void changePreviewMode(PreviewController controller, SharedProperties properties,
                                  PreviewMode mode, Callback<Boolean> callback) {
        boolean success;

        // While SHOWING any mode is accepted; PHOTO is already active, so it reports success
        // without any session work.
        if (phase == PreviewPhase.SHOWING) {
            properties.setPreviewMode(mode);

            if (mode == PreviewMode.PHOTO) {
                callback.onComplete(true);

                return;

            } else {
                // ENDING blocks captures and preview updates while the handover runs.
                phase = PreviewPhase.ENDING;
                switchPreviewMode(controller, properties, callback);

                return;
            }

        } else {
            // Outside SHOWING only a switch to OFF is accepted; other modes report false.
            if (mode == PreviewMode.OFF) {
                properties.setPreviewMode(mode);

                phase = PreviewPhase.ENDING;
                switchPreviewMode(controller, properties, callback);

                return;

            } else {
                success = false;
            }
        }

        callback.onComplete(success);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage drops older queued frames and returns null when none is pending; the
        // try block closes the frame after conversion.
        try (Image frame = reader.acquireLatestImage()) {
            if(frame == null) {
                return;
            }

            if (visionController != null) {
                if (visionController.getProcessingRunnable() != null) {
                    // The frame is handed over only after startVisionProcessThread has set the
                    // controller and its runnable exists.
                    visionController.getProcessingRunnable().setNextFrame(MLVisionController.convertYUV420888ToNV21(frame));
                }
            }
        }
    }

    @Override
    public void onSessionReady(PreviewController controller, SharedProperties properties,
                               CameraCaptureSession session) {
        // The base class handles the shared session-ready work before this state's phase logic.
        super.onSessionReady(controller, properties, session);

        // First ready event after opening the session: start preview, mark SHOWING and report
        // success once.
        if (phase == PreviewPhase.STARTING) {
            startRepeatingPreview(properties);

            if (phase == PreviewPhase.SWITCHING) {
                properties.getVideoImageReader().setOnImageAvailableListener(this,
                        properties.getProcessingHandler());
            }

            phase = PreviewPhase.SHOWING;

            if (stateCallback != null) {
                stateCallback.onComplete(true);
                stateCallback = null;
            }

        } else if (phase == PreviewPhase.SWITCHING && sessionConfigured == true) {
            startRepeatingPreview(properties);
            properties.getVideoImageReader().setOnImageAvailableListener(this,
                    properties.getProcessingHandler());

            phase = PreviewPhase.SHOWING;

            if (stateCallback != null) {
                stateCallback.onComplete(true);
                stateCallback = null;
            }

        } else if (phase == PreviewPhase.ENDING) {
            PreviewState nextState;

            if (properties.getPreviewMode() == PreviewMode.OFF) {
                // Once the off state completes, onPreviewOff reports false through the stored
                // callback.
                nextState = new OffPreviewState(this::onPreviewOff);

            } else if (properties.getPreviewMode() == PreviewMode.VIDEO) {
                // Disable flash if going from photo-mode to video-mode
                properties.setPreviewConfig(new PreviewConfig.Builder(properties.getPreviewConfig())
                        .setFlashState(FlashState.OFF)
                        .build());
                // The stored callback is handed to the next state, which reports the final result.
                nextState = new VideoPreviewState(stateCallback);

            } else if (properties.getPreviewMode() == PreviewMode.AR) {
                nextState = new ARPreviewState(stateCallback);

            } else {
                return;
            }

            controller.setPreviewState(nextState);

        } else if (captureTask != null) {
            captureTask.onSessionReady();
        }
    }

    @Override
    public void onStateSet(PreviewController controller, SharedProperties properties) {
        super.onStateSet(controller, properties);

        if (properties.getSessionController().getSession() == null) {
            CameraConfig config = properties.getVideoConfig();

            // When the surface already has the best size the session opens now; otherwise resizing
            // the surface triggers onSurfaceChanged, which opens it.
            if (config.getBestSize().equals(properties.getSurfaceSize())) {
                startCaptureSession(properties);

            } else {
                // Runs on the view's thread because view sizing must happen there.
                properties.getSurfaceView().post(() -> {
                    properties.getSurfaceView().getHolder().setFixedSize(config.getBestSize().getWidth(),
                            config.getBestSize().getHeight());

                    boolean swapped = config.isSwappedDimensions();
                    // With swapped dimensions the ratio is inverted, e.g. a 1920x1080 best size
                    // gives 1080/1920 for a portrait view.
                    properties.getSurfaceView().setAspectRatio(swapped
                            ? new Rational(config.getBestSize().getHeight(), config.getBestSize().getWidth())
                            : new Rational(config.getBestSize().getWidth(), config.getBestSize().getHeight()));
                });
            }

        } else {
            // An existing session is reused, so preview starts at once and success is reported
            // without waiting for session-ready.
            phase = PreviewPhase.SHOWING;
            startRepeatingPreview(properties);

            if (stateCallback != null) {
                stateCallback.onComplete(true);
                stateCallback = null;
            }
        }
    }

    @Override
    public void onSurfaceChanged(PreviewController controller, SharedProperties properties,
                                 Size surfaceSize) {
        super.onSurfaceChanged(controller, properties, surfaceSize);

        // Opens the session only while starting and only once the surface has reached the best
        // size requested in onStateSet.
        if (phase == PreviewPhase.STARTING || phase == PreviewPhase.SWITCHING) {
            if (surfaceSize.equals(properties.getVideoConfig().getBestSize())) {
                startCaptureSession(properties);
            }
        }
    }

    @Override
    public void releaseVisionProcessThread(SharedProperties properties) {
        properties.getMlVisionController().releaseProcessThread();
    }

    @Override
    public void start(PreviewController controller, SharedProperties properties, PreviewMode mode,
                      PreviewConfig previewConfig, Callback<Boolean> callback) {
        // Photo mode is already running, so start succeeds unless a handover is in progress.
        callback.onComplete(phase == PreviewPhase.ENDING ? false : true);
    }

    @Override
    public void startRecording(PreviewController controller, SharedProperties properties,
                               File videoDirectory, File mlDirectory, ScreenOrientation recordingOrientation,
                               CaptureMode captureMode, Callback<Boolean> callback) {
        // Recording is not handled in photo mode and always reports false.
        callback.onComplete(false);
    }

    @Override
    public void startVisionProcessThread(SharedProperties properties) {
        // Stored so onImageAvailable can forward frames to this controller's runnable.
        visionController = properties.getMlVisionController();
        properties.getMlVisionController().startProcessThread(properties);
    }

    @Override
    public void stop(PreviewController controller, SharedProperties properties, Callback<Boolean> callback) {
        // The vision thread is released before going OFF; if a handover is already under way, stop
        // just reports success.
        if (phase != PreviewPhase.ENDING) {
            if (properties.getMlVisionController() != null) {
                releaseVisionProcessThread(properties);
            }

            changePreviewMode(controller, properties, PreviewMode.OFF, callback);

        } else {
            callback.onComplete(true);
        }
    }

    @Override
    public void stopRecording(PreviewController controller, SharedProperties properties,
                              Callback<Long> callback) {
        // No recording runs in photo mode, so the reported value is always 0.
        callback.onComplete(0L);
    }

    @Override
    public void updatePreview(PreviewController controller, SharedProperties properties,
                              PreviewConfig previewConfig, Callback<Boolean> callback) {
        boolean success;

        if (phase == PreviewPhase.SHOWING) {
            // Switching between front and back camera needs a new session, so this state is
            // replaced by an off state whose completion restarts photo mode with the new config.
            if (previewConfig.isFrontFacing() != properties.getPreviewConfig().isFrontFacing()) {
                phase = PreviewPhase.ENDING;

                OffPreviewState offState = new OffPreviewState(result -> {
                    controller.start(PreviewMode.PHOTO, previewConfig, callback);
                });
                controller.setPreviewState(offState);

                return;

            } else {
                // The same camera keeps its session; the repeating request is simply rebuilt with
                // the new settings.
                properties.setPreviewConfig(previewConfig);
                startRepeatingPreview(properties);

                success = true;
            }

        } else {
            // Updates are refused outside SHOWING.
            success = false;
        }

        callback.onComplete(success);
    }
}
