/*
 * Runs the camera preview in video mode. It opens a capture session on the preview surface and
 * both image readers, and streams a record-template repeating request. Each frame from the video
 * reader goes either to the active recording task or to the ML vision processor. A phase field
 * (STARTING, SHOWING, SWITCHING, ENDING) decides whether most public requests are accepted.
 * Base-class session-ready events move the phase forward: STARTING or SWITCHING ends in SHOWING,
 * while ENDING hands control to an off, photo or AR state through the controller. The callback
 * field holds the caller's pending completion across these asynchronous steps and is cleared once
 * it has been answered.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Rational;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraInfo;
import com.pelvovel.goldcamera.vision.MLVisionController;

import java.io.File;
import java.util.Arrays;

import timber.log.Timber;

public class VideoPreviewState extends PreviewState implements ImageReader.OnImageAvailableListener {

    /**
     * Pending completion for an in-flight start, camera switch or stop. It is set before the
     * asynchronous steps begin, then answered and cleared in onSessionReady or onStateSet, or
     * handed to the next state.
     */
    private Callback<Boolean> callback;
    /**
     * Built on the first repeating request and reused afterwards. A camera switch resets it to
     * null because its targets were created on the device being closed.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Set only when the vision thread starts; frames reach it only while no recording task exists.
     */
    private MLVisionController mlVisionController;
    private PreviewPhase phase;
    /**
     * Non-null from startRecording until a done callback or a completed stop clears it; frames are
     * routed to it while set.
     */
    private RecordTask recordTask;
    /**
     * Reset when a camera switch begins and set when the new session reports success. Under
     * SWITCHING, onSessionReady does nothing until this flag is set.
     */
    private boolean sessionStarted;

    /**
     * Starts in STARTING; the callback is answered once the first session becomes ready.
     */
    public VideoPreviewState(Callback<Boolean> callback) {
        this.callback = callback;
        this.phase = PreviewPhase.STARTING;
    }

    /**
     * First step of the camera-switch chain, posted from updatePreview onto the processing
     * handler. It pauses the task so incoming frames are ignored, stops the session, then closes
     * and reopens the camera with the new config.
     */
    private void stopSessionThenReopen(SharedProperties properties, PreviewConfig previewConfig, Callback
            <Boolean> callback) {
        recordTask.pause();

        properties.getSessionController().stopSession(ready -> {
            closeCameraThenOpen(properties, previewConfig, callback, ready);
        });
    }

    /**
     * A session can only target surfaces declared when it is created. The photo reader surface is
     * therefore configured here even though video requests never target it.
     */
    private void startCaptureSession(SharedProperties properties) {
        properties.getSessionController().startSession(properties.getCameraController().getDevice(), Arrays.asList(
                properties.getSurfaceView().getHolder().getSurface(),
                properties.getPhotoImageReader().getSurface(),
                properties.getVideoImageReader().getSurface()
        ), properties.getCameraHandler(), session -> onSessionStarted(session));
    }

    /**
     * The first call builds a record-template request on the preview surface and the video reader,
     * using the best FPS range, and registers this state as the reader's listener. Every call then
     * reapplies the current preview config and replaces the repeating request. Errors are only
     * logged, so callers such as onStateSet and updatePreview still report success.
     */
    private void startRepeatingRequest(SharedProperties properties) {
        try {
            if (this.captureRequestBuilder == null) {
                this.captureRequestBuilder = properties.getCameraController().getDevice().createCaptureRequest
                        (CameraDevice.TEMPLATE_RECORD);
                this.captureRequestBuilder.addTarget(properties.getSurfaceView().getHolder().getSurface());
                this.captureRequestBuilder.addTarget(properties.getVideoImageReader().getSurface());
                this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, properties
                        .getVideoConfig().getBestFpsRange());
                properties.getVideoImageReader().setOnImageAvailableListener(this, properties
                        .getProcessingHandler());
            }
            PreviewUtil.applyCaptureSettings(this.captureRequestBuilder, properties.getPreviewConfig(), false);
            properties.getSessionController().getSession().setRepeatingRequest(this.captureRequestBuilder.build(),
                    null, properties.getCameraHandler());

            // The vision thread is started on every call while a vision controller exists,
            // including after config updates.
            if (properties.getMlVisionController() != null) {
                startVisionProcessThread(properties);
            }

        } catch (CameraAccessException | IllegalStateException e) {
            Timber.e(e);
        }
    }

    /**
     * With no session, this state is replaced by an off state. Its ready callback either finishes
     * (mode OFF) or restarts the controller in the chosen mode. Otherwise the callback is stored
     * and repeating stops, and onSessionReady under ENDING installs the next state.
     */
    private void stopPreviewRepeating(PreviewController controller, SharedProperties properties, Callback<Boolean>
            callback) {
        if (properties.getSessionController().getSession() == null) {
            controller.setPreviewState(new OffPreviewState(ready -> {
                if (properties.getPreviewMode() == PreviewMode.OFF) {
                    if (callback != null) {
                        callback.onComplete(true);
                    }
                } else {
                    controller.start(properties.getPreviewMode(), properties.getPreviewConfig(), callback);
                }
            }));
        } else {
            try {
                this.callback = callback;
                properties.getSessionController().getSession().stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                Timber.e(e);
                // Cleared before reporting failure so a later session-ready event cannot answer
                // the same callback a second time.
                this.callback = null;
                callback.onComplete(false);
            }
        }
    }

    /**
     * Runs after the recording task finishes during a mode change; the recorded duration is
     * discarded.
     */
    private void onRecordingStopped(PreviewController controller, SharedProperties properties,
                                    Callback<Boolean> callback, Long duration) {
        stopPreviewRepeating(controller, properties, callback);
        recordTask = null;
    }

    /**
     * Picks the first camera whose facing matches the new config. If none matches, it reports
     * failure and stops the recording task, ignoring the duration.
     */
    private void openCamera(SharedProperties properties, PreviewConfig previewConfig, Callback<Boolean> callback,
                            Void o) {
        CameraInfo cameraInfo = null;
        for (CameraInfo info : properties.getCameraController().getCameraInfoList()) {
            if (info.isFrontFacing() == previewConfig.isFrontFacing()) {
                cameraInfo = info;
                break;
            }
        }
        if (cameraInfo != null) {
            final CameraInfo finalCameraInfo = cameraInfo;
            properties.getCameraController().open(cameraInfo, properties.getCameraHandler(), cameraDevice ->
                    onCameraOpened(properties, finalCameraInfo, previewConfig, callback, cameraDevice));
        } else {
            callback.onComplete(false);
            recordTask.stop(cleanup -> {
            });
        }
    }

    /**
     * Second step of the switch chain: the camera is closed before the other-facing one is opened.
     */
    private void closeCameraThenOpen(SharedProperties properties, PreviewConfig previewConfig, Callback<Boolean>
            callback, Void nothing) {
        properties.getCameraController().close(ready -> {
            openCamera(properties, previewConfig, callback, ready);
        });
    }

    /**
     * A null device means the open failed. Otherwise the shared configuration is reloaded for the
     * new camera. If the surface already has the best video size, the session starts at once; if
     * not, the surface is resized on the view's thread and onSurfaceChanged starts the session
     * once the size matches.
     */
    private void onCameraOpened(SharedProperties properties, CameraInfo cameraInfo, PreviewConfig previewConfig,
                                Callback<Boolean> callback, CameraDevice device) {
        if (device != null) {
            PreviewUtil.populateProperties(properties, cameraInfo, previewConfig);
            CameraConfig videoConfig = properties.getVideoConfig();
            this.callback = callback;
            if (videoConfig.getBestSize().equals(properties.getSurfaceSize())) {
                startCaptureSession(properties);
            } else {
                properties.getSurfaceView().post(() -> {
                    properties.getSurfaceView().getHolder().setFixedSize(videoConfig.getBestSize().getWidth(),
                            videoConfig.getBestSize().getHeight());
                    // Swapped dimensions flip the ratio, so a best size of 1920x1080 gives an
                    // aspect of 1080:1920 rather than 1920:1080.
                    boolean swapped = videoConfig.isSwappedDimensions();
                    properties.getSurfaceView().setAspectRatio(swapped
                            ? new Rational(videoConfig.getBestSize().getHeight(), videoConfig.getBestSize().getWidth
                            ())
                            : new Rational(videoConfig.getBestSize().getWidth(), videoConfig.getBestSize().getHeight
                            ()));
                });
            }
        } else {
            callback.onComplete(false);
            recordTask.stop(overlayCallback -> {
            });
        }
    }

    /**
     * Ready callback for the off state when leaving via ENDING with mode OFF; the pending caller
     * gets true whatever flag the off state reports.
     */
    private void onOffStateReady(Boolean success) {
        if (this.callback != null) {
            this.callback.onComplete(true);
        }
    }

    /**
     * All three done callbacks only drop the task, which lets startRecording accept a new one.
     */
    private void onGifRecordDone(Void v) {
        recordTask = null;
    }

    private void onBoomerangRecordDone(Void v) {
        recordTask = null;
    }

    private void onVideoRecordDone(Void v) {
        recordTask = null;
    }

    /**
     * On failure the pending caller gets false; on success readiness is left to onSessionReady.
     */
    private void onSessionStarted(CameraCaptureSession session) {
        if (session != null) {
            this.sessionStarted = true;
        } else if (callback != null) {
            callback.onComplete(false);
        }
    }

    /**
     * Runs after the recording task finishes during stop(); the duration is discarded and the
     * preview is then torn down.
     */
    private void onStopRecordingDone(PreviewController controller, SharedProperties properties,
                                     Callback<Boolean> callback, Long duration) {
        stopPreviewRepeating(controller, properties, callback);
        recordTask = null;
    }

    /**
     * Video mode takes no photos, so the caller always receives null.
     */
    @Override
    public void capturePhoto(PreviewController controller, SharedProperties properties, Callback<byte[]> callback) {
        callback.onComplete(null);
    }

    /**
     * Accepted only in SHOWING. Choosing VIDEO again just answers true here. Any other mode moves
     * to ENDING and, once a running recording has finished, stops repeating; the callback is then
     * answered along that path instead of at the end of this method.
     */
    @Override
    public void changePreviewMode(PreviewController controller, SharedProperties properties,
                                  PreviewMode previewMode, Callback<Boolean> callback) {
        boolean accepted;
        if (phase == PreviewPhase.SHOWING) {
            accepted = true;
            properties.setPreviewMode(previewMode);
            if (previewMode != PreviewMode.VIDEO) {
                phase = PreviewPhase.ENDING;
                if (recordTask == null || recordTask.isStopping()) {
                    stopPreviewRepeating(controller, properties, callback);
                } else {
                    recordTask.stop(recordingStopCallback -> {
                        onRecordingStopped(controller, properties, callback, recordingStopCallback);
                    });
                }
                return;
            }
        } else {
            accepted = false;
        }
        callback.onComplete(accepted);
    }


    /**
     * Runs on the processing handler for each video reader frame. The newest image is taken and
     * older queued ones are dropped. The image is closed whether or not delivery throws, which
     * returns its buffer to the reader.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            if (image != null) {
                image.close();
            }
            return;
        }

        try {
            if (recordTask != null) {
                recordTask.onImageAvailable(image);
            } else if (mlVisionController != null && mlVisionController.getProcessingRunnable() != null) {
                mlVisionController.getProcessingRunnable()
                        .setNextFrame(MLVisionController.convertYUV420888ToNV21(image));
            }
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                if (image != null) {
                    try {
                        image.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                }
            }
        }

        if (image != null) {
            image.close();
        }
    }

    /**
     * Advances the phase whenever the session reports it is ready.
     */
    @Override
    public void onSessionReady(PreviewController controller, SharedProperties properties, CameraCaptureSession session) {
        super.onSessionReady(controller, properties, session);
        // First readiness after the constructor: start streaming, move to SHOWING, and answer the
        // start callback once.
        if (phase == PreviewPhase.STARTING) {
            startRepeatingRequest(properties);
            if (phase == PreviewPhase.SWITCHING) {
                recordTask.resume();
                properties.getVideoImageReader().setOnImageAvailableListener(this, properties
                        .getProcessingHandler());
            }
            phase = PreviewPhase.SHOWING;
            if (callback != null) {
                callback.onComplete(true);
                callback = null;
            } else {
                return;
            }
        } else if (phase == PreviewPhase.SWITCHING && sessionStarted) {
            startRepeatingRequest(properties);
            recordTask.resume();
            properties.getVideoImageReader().setOnImageAvailableListener(this, properties.getProcessingHandler());
            phase = PreviewPhase.SHOWING;
            if (callback != null) {
                callback.onComplete(true);
                callback = null;
            } else {
                return;
            }
        } else if (phase == PreviewPhase.ENDING) {
            PreviewState newState;
            if (properties.getPreviewMode() == PreviewMode.OFF) {
                newState = new OffPreviewState(this::onOffStateReady);
            } else if (properties.getPreviewMode() == PreviewMode.PHOTO) {
                try {
                    // Flash is turned off and auto-exposure on in the still-live repeating request
                    // before the photo state takes over the session.
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    properties.getSessionController().getSession().setRepeatingRequest(captureRequestBuilder.build(),
                            null, properties.getCameraHandler());
                } catch (CameraAccessException | IllegalStateException e) {
                    Timber.e(e);
                }
                newState = new PhotoPreviewState(this.callback);
            } else if (properties.getPreviewMode() == PreviewMode.AR) {
                newState = new ARPreviewState(this.callback);
            } else {
                return;
            }
            controller.setPreviewState(newState);
        }
    }

    /**
     * Without a session (a fresh start) this does the same surface-size check as onCameraOpened.
     * With an existing session, inherited from a previous state, it goes straight to SHOWING,
     * restarts streaming with a record request, and answers the pending callback.
     */
    @Override
    public void onStateSet(PreviewController controller, SharedProperties properties) {
        super.onStateSet(controller, properties);
        if (properties.getSessionController().getSession() == null) {
            CameraConfig videoConfig = properties.getVideoConfig();
            if (videoConfig.getBestSize().equals(properties.getSurfaceSize())) {
                startCaptureSession(properties);
            } else {
                properties.getSurfaceView().post(() -> {
                    properties.getSurfaceView().getHolder().setFixedSize(videoConfig.getBestSize().getWidth(),
                            videoConfig.getBestSize().getHeight());
                    boolean swapped = videoConfig.isSwappedDimensions();
                    properties.getSurfaceView().setAspectRatio(swapped
                            ? new Rational(videoConfig.getBestSize().getHeight(), videoConfig.getBestSize().getWidth
                            ())
                            : new Rational(videoConfig.getBestSize().getWidth(), videoConfig.getBestSize().getHeight
                            ()));
                });
            }
        } else {
            phase = PreviewPhase.SHOWING;
            startRepeatingRequest(properties);
            if (this.callback != null) {
                this.callback.onComplete(true);
                this.callback = null;
            }
        }
    }

    /**
     * Deferred session start: during STARTING or SWITCHING, once the resized surface reports the
     * best video size, the session is created. Other sizes are ignored, so a mismatch simply keeps
     * the state waiting.
     */
    @Override
    public void onSurfaceChanged(PreviewController controller, SharedProperties properties, Size surfaceSize) {
        super.onSurfaceChanged(controller, properties, surfaceSize);
        if ((phase == PreviewPhase.STARTING || phase == PreviewPhase.SWITCHING)
                && surfaceSize.equals(properties.getVideoConfig().getBestSize())) {
            startCaptureSession(properties);
        }
    }

    /**
     * Callers check that a vision controller exists before calling this.
     */
    @Override
    public void releaseVisionProcessThread(SharedProperties sharedProperties) {
        sharedProperties.getMlVisionController().releaseProcessThread();
    }

    /**
     * The preview is already in video mode, so this only reports true, or false while ending.
     */
    @Override
    public void start(PreviewController controller, SharedProperties properties, PreviewMode previewMode,
                      PreviewConfig config, Callback<Boolean> callback) {
        callback.onComplete(phase == PreviewPhase.ENDING ? false : true);
    }

    /**
     * Accepted only in SHOWING with no task. The capture mode selects a GIF, boomerang or video
     * task. The caller's callback goes to the task, which reports asynchronously whether recording
     * actually began.
     */
    @Override
    public void startRecording(PreviewController controller, SharedProperties properties,
                               File file, File overlayImageFile, ScreenOrientation orientation,
                               CaptureMode captureMode, Callback<Boolean> callback) {
        if (phase != PreviewPhase.SHOWING || recordTask != null) {
            callback.onComplete(false);
        } else {
            if (captureMode == CaptureMode.GIF) {
                recordTask = new GIFRecordTask(properties, file, overlayImageFile, orientation, callback,
                        this::onGifRecordDone);
            } else if (captureMode == CaptureMode.Boomerang) {
                recordTask = new BoomerangRecordTask(properties, file, overlayImageFile, orientation, callback,
                        this::onBoomerangRecordDone);
            } else {
                recordTask = new VideoRecordTask(properties, file, overlayImageFile, orientation, callback,
                        this::onVideoRecordDone);
            }
            recordTask.start();
        }
    }

    /**
     * The controller is kept so onImageAvailable can feed it frames when no recording is active.
     */
    @Override
    public void startVisionProcessThread(SharedProperties sharedProperties) {
        mlVisionController = sharedProperties.getMlVisionController();
        sharedProperties.getMlVisionController().startProcessThread(sharedProperties);
    }

    /**
     * Sets the mode to OFF so the ENDING path finishes in an off state. Any running recording is
     * stopped first. A repeated call while ENDING only answers true.
     */
    @Override
    public void stop(PreviewController controller, SharedProperties properties, Callback<Boolean> callback) {
        if (phase != PreviewPhase.ENDING) {
            properties.setPreviewMode(PreviewMode.OFF);
            phase = PreviewPhase.ENDING;
            if (properties.getMlVisionController() != null) {
                releaseVisionProcessThread(properties);
            }
            if (recordTask == null || recordTask.isStopping()) {
                stopPreviewRepeating(controller, properties, callback);
            } else {
                recordTask.stop(recordingStopCallback -> {
                    onStopRecordingDone(controller, properties, callback, recordingStopCallback);
                });
            }
        } else {
            callback.onComplete(true);
        }
    }

    /**
     * With no task, or one already stopping, the duration is 0; otherwise the task answers with
     * the measured duration.
     */
    @Override
    public void stopRecording(PreviewController controller, SharedProperties properties, Callback<Long> callback) {
        if (recordTask == null || recordTask.isStopping()) {
            callback.onComplete(0L);
        } else {
            recordTask.stop(callback);
        }
    }

    /**
     * Accepted only in SHOWING. A change that keeps the same facing is applied in place by
     * reissuing the repeating request. Changing facing without a recording goes through an off
     * state and restarts video with the new config. Changing facing while recording enters
     * SWITCHING so the recording survives the camera reopen.
     */
    @Override
    public void updatePreview(PreviewController controller, SharedProperties properties, PreviewConfig newConfig,
                              Callback<Boolean> callback) {
        boolean accepted;
        if (phase == PreviewPhase.SHOWING) {
            accepted = true;
            if (newConfig.isFrontFacing() != properties.getPreviewConfig().isFrontFacing()) {
                if (recordTask == null) {
                    phase = PreviewPhase.ENDING;
                    controller.setPreviewState(new OffPreviewState(offReady ->
                            controller.start(PreviewMode.VIDEO, newConfig, callback)));
                } else {
                    phase = PreviewPhase.SWITCHING;
                    sessionStarted = false;
                    properties.setPreviewConfig(newConfig);
                    // Cleared so the next repeating request is built on the reopened device.
                    this.captureRequestBuilder = null;
                    properties.getProcessingHandler().post(() ->
                            stopSessionThenReopen(properties, newConfig, callback));
                }
                return;
            } else {
                properties.setPreviewConfig(newConfig);
                startRepeatingRequest(properties);
            }
        } else {
            accepted = false;
        }
        callback.onComplete(accepted);
    }

    /**
     * STARTING waits for the first session, SHOWING accepts requests, SWITCHING is a camera reopen
     * during a recording, and ENDING is leaving this state.
     */
    private enum PreviewPhase {
        STARTING, SHOWING, SWITCHING, ENDING
    }

}
