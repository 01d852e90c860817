/*
 * Runs the camera side of AR preview. It picks a camera and one of three fixed preview sizes,
 * sizes the surface, opens the camera, and starts a capture session whose only output is a YUV
 * ImageReader; each frame is handed to ARController for DeepAR. Startup and front/back switches
 * are chains of callbacks (select config, resize surface, open or reopen camera, start session,
 * onSessionReady), and mPendingCallback carries the caller's callback along the chain. The Stage
 * field gates the public operations, and leaving AR stops any recording first, then releases
 * DeepAR and hands over to OffPreviewState.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Rational;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraInfo;
import com.pelvovel.goldcamera.camera.preview.ARController.RecordState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Implementation of PreviewState specific to using camera in AR (Augmented Reality) mode.
 * The ARController is responsible for managing the deep AR processing. The camera, capture
 * session and image reader are handled here.
 */

public class ARPreviewState extends PreviewState implements ImageReader.OnImageAvailableListener {

    /**
     * STARTING lasts until the first session is ready, SHOWING while frames flow, SWITCHING during
     * a change of camera facing, and ENDING once stop or a mode change away from AR has begun; no
     * code in this class moves out of ENDING.
     */
    private enum Stage {
        STARTING,
        SHOWING,
        SWITCHING,
        ENDING
    }

    private ARController mARController;
    private CameraConfig mCameraConfig;
    private Stage mStage;
    /**
     * Caller's callback for the initial start or a facing switch; it is completed with false when
     * the camera, config or session fails, and with true and then cleared when the session is
     * ready.
     */
    private Callback<Boolean> mPendingCallback;
    private ImageReader mImageReader;
    /**
     * Built once and reused across settings updates; updatePreview nulls it on a facing switch so
     * the next startRepeatingRequest builds it against the new device.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * True once ARController has been given the render surface for the current session;
     * onSessionReady in SWITCHING does nothing until it is set.
     */
    private boolean mSessionSet;

    /**
     * Construction only records the callback; the startup chain begins in onStateSet.
     */
    public ARPreviewState(Callback<Boolean> onComplete) {
        mPendingCallback = onComplete;
        mStage = Stage.STARTING;
    }

    /**
     * On the first call after construction or a switch, builds a TEMPLATE_RECORD request targeting
     * the ImageReader with the config's fps range and registers this class as the frame listener;
     * every call then reapplies the preview config and restarts the repeating request. Camera
     * access and illegal-state errors are only logged, so callers go on as if it succeeded.
     */
    private void startRepeatingRequest(SharedProperties properties) {
        try {
            if (mPreviewRequestBuilder == null) {
                mPreviewRequestBuilder = properties.getCameraController().getDevice()
                        .createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        mCameraConfig.getBestFpsRange());

                mImageReader.setOnImageAvailableListener(this, properties.getProcessingHandler());
            }

            PreviewUtil.applyCaptureSettings(mPreviewRequestBuilder, properties.getPreviewConfig(), false);

            properties.getSessionController().getSession().setRepeatingRequest(mPreviewRequestBuilder.build(),
                    null, properties.getCameraHandler());
        } catch (CameraAccessException | IllegalStateException e) {
            Timber.e(e);
        }
    }

    /**
     * If the stored mode is no longer AR, releases DeepAR and installs an OffPreviewState whose
     * ready callback finishes the exit; if the mode is still AR it reports true and stays.
     */
    private void leaveArMode(PreviewController controller, SharedProperties properties,
                             Callback<Boolean> onComplete) {
        if (properties.getPreviewMode() != PreviewMode.AR) {
            mARController.stop();

            controller.setPreviewState(new OffPreviewState(
                    success -> onOffStateReady(properties, controller, onComplete, success)));
        } else {
            onComplete.onComplete(true);
        }
    }

    /**
     * The success flag is not used. The reader is closed only after the off state is ready, then
     * the mode stored in properties is started through the controller, which completes onComplete;
     * OFF completes true directly.
     */
    private void onOffStateReady(
            SharedProperties properties,
            PreviewController controller,
            Callback onComplete,
            Boolean success
    ) {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        if (properties.getPreviewMode() != PreviewMode.OFF) {
            controller.start(properties.getPreviewMode(), properties.getPreviewConfig(), onComplete);
        } else {
            onComplete.onComplete(true);
        }
    }

    /**
     * Runs once ARController reports the stop, so DeepAR is released only after the recording has
     * ended; the duration is discarded.
     */
    private void onRecordingStoppedForExit(
            PreviewController controller,
            SharedProperties properties,
            Callback onComplete,
            Long duration
    ) {
        leaveArMode(controller, properties, onComplete);
    }

    /**
     * Final step of a switch teardown: the camera is closed, so the config is chosen again for the
     * new facing.
     */
    private void onCameraClosedForRestart(SharedProperties properties, Void v) {
        selectCameraConfig(properties);
    }

    /**
     * Second step of a switch teardown: after the session stops, the camera is closed.
     */
    private void onSessionStopped(SharedProperties properties, Void v) {
        properties.getCameraController().close(success -> onCameraClosedForRestart(properties, success));
    }

    /**
     * Reached from onSurfaceChanged after closing a camera facing the wrong way.
     */
    private void onCameraClosedForOpen(SharedProperties properties, Void v) {
        openCamera(properties);
    }

    /**
     * A null device means opening failed, which ends the chain with false.
     */
    private void onCameraOpened(SharedProperties properties, CameraDevice device) {
        if (device != null) {
            startCaptureSession(properties);
        } else if (mPendingCallback != null) {
            mPendingCallback.onComplete(false);
        }
    }

    /**
     * Swapped dimensions exchange width and height: a best size of 640x480 gives a fixed size of
     * 480x640 and an aspect ratio of 480/640. The new size later arrives in onSurfaceChanged,
     * which continues the chain.
     */
    private void applySurfaceSize(SharedProperties properties) {
        if (mCameraConfig.isSwappedDimensions()) {
            properties.getSurfaceView().getHolder().setFixedSize(mCameraConfig.getBestSize().getHeight(),
                    mCameraConfig.getBestSize().getWidth());
            properties.getSurfaceView().setAspectRatio(new Rational(mCameraConfig.getBestSize().getHeight(),
                    mCameraConfig.getBestSize().getWidth()));
        } else {
            properties.getSurfaceView().getHolder().setFixedSize(mCameraConfig.getBestSize().getWidth(),
                    mCameraConfig.getBestSize().getHeight());
            properties.getSurfaceView().setAspectRatio(new Rational(mCameraConfig.getBestSize().getWidth(),
                    mCameraConfig.getBestSize().getHeight()));
        }
    }

    /**
     * Reached from selectCameraConfig after closing a camera facing the wrong way.
     */
    private void onCameraClosedForReopen(SharedProperties properties, Void v) {
        openCamera(properties);
    }

    /**
     * A live session lets DeepAR render onto the preview surface at the current surface size; a
     * null session ends the chain with false.
     */
    private void onCaptureSessionStarted(SharedProperties properties, CameraCaptureSession session) {
        if (session != null) {
            mARController.start(properties.getSurfaceView().getHolder().getSurface(),
                    properties.getSurfaceSize().getWidth(), properties.getSurfaceSize().getHeight());
            mSessionSet = true;
        } else if (mPendingCallback != null) {
            mPendingCallback.onComplete(false);
        }
    }

    /**
     * Same as onRecordingStoppedForExit, reached through stop.
     */
    private void onRecordingStoppedForStop(
            PreviewController controller,
            SharedProperties properties,
            Callback onComplete,
            Long duration
    ) {
        leaveArMode(controller, properties, onComplete);
    }

    /**
     * Runs on the processing handler, the thread that delivers frames. Recording is paused rather
     * than stopped, so onSessionReady can resume it on the new camera.
     */
    private void pauseAndStopSession(SharedProperties properties) {
        mARController.pauseRecording();
        properties.getSessionController().stopSession(success -> onSessionStopped(properties, success));
    }

    /**
     * Properties are filled from the chosen camera before opening, so later steps see the new
     * camera's data.
     */
    private void openCamera(SharedProperties properties) {
        PreviewUtil.populateProperties(properties, mCameraConfig.getCameraInfo(), properties.getPreviewConfig());
        properties.getCameraController().open(mCameraConfig.getCameraInfo(), properties.getCameraHandler(),
                device -> onCameraOpened(properties, device));
    }

    /**
     * Tries 480x640, then 720x1280, then 360x640, and keeps the first whose best size matches
     * exactly. With swapped dimensions the match is against the reversed candidate, so 480x640 is
     * accepted only if the best size is 640x480.
     */
    private void selectCameraConfig(SharedProperties properties) {
        // Pick the first camera facing the requested way.
        mCameraConfig = null;
        CameraInfo cameraInfo = null;
        for (CameraInfo info : properties.getCameraController().getCameraInfoList()) {
            if (info.isFrontFacing() == properties.getPreviewConfig().isFrontFacing()) {
                cameraInfo = info;
                break;
            }
        }

        if (cameraInfo != null) {
            // Use the first candidate size the camera supports exactly.
            List<Size> candidateSizes = new ArrayList<>();
            candidateSizes.add(new Size(480, 640));
            candidateSizes.add(new Size(720, 1280));
            candidateSizes.add(new Size(360, 640));
            for (Size candidate : candidateSizes) {
                CameraConfig config = CameraConfig.createCameraConfig(cameraInfo,
                        properties.getPreviewConfig().getDisplayRotation(), candidate,
                        properties.getPreviewConfig().getFps());
                Size expectedSize = candidate;
                if (config.isSwappedDimensions()) {
                    expectedSize = new Size(candidate.getHeight(), candidate.getWidth());
                }
                if (config.getBestSize().equals(expectedSize)) {
                    mCameraConfig = config;
                    break;
                }
            }
        }

        if (mCameraConfig != null) {
            mARController.setCameraConfig(mCameraConfig);
            Size surfaceSize = mCameraConfig.getBestSize();
            if (mCameraConfig.isSwappedDimensions()) {
                surfaceSize = new Size(surfaceSize.getHeight(), surfaceSize.getWidth());
            }
            // If the surface already has the needed size, the chain continues here instead of
            // waiting in onSurfaceChanged; an open camera facing the right way is reused, and
            // otherwise it is closed and reopened.
            if (surfaceSize.equals(properties.getSurfaceSize())) {
                if (properties.getCameraController().getDevice() != null) {
                    if (properties.getCameraController().getCurrentCameraInfo().isFrontFacing() ==
                            properties.getPreviewConfig().isFrontFacing()) {
                        startCaptureSession(properties);
                    } else {
                        properties.getCameraController().close(v -> onCameraClosedForReopen(properties, v));
                    }
                } else {
                    openCamera(properties);
                }
            } else {
                // The session is started from onSurfaceChanged once the surface has the new size.
                properties.getSurfaceView().post(() -> applySurfaceSize(properties));
            }
        } else if (mPendingCallback != null) {
            // No camera with the requested facing, or no candidate size supported exactly.
            mPendingCallback.onComplete(false);
        }
    }

    /**
     * Any earlier reader is closed and replaced by one at the best size with at most 2 images;
     * that reader's surface is the session's only output.
     */
    private void startCaptureSession(SharedProperties properties) {
        if (mImageReader != null) {
            mImageReader.close();
        }
        mImageReader = ImageReader.newInstance(mCameraConfig.getBestSize().getWidth(),
                mCameraConfig.getBestSize().getHeight(), ImageFormat.YUV_420_888, 2);
        properties.getSessionController().startSession(properties.getCameraController().getDevice(),
                Collections.singletonList(mImageReader.getSurface()), properties.getCameraHandler(),
                session -> onCaptureSessionStarted(properties, session));
    }

    @Override
    public void capturePhoto(PreviewController controller, SharedProperties properties,
                             Callback<byte[]> onComplete) {
        // Photos come from DeepAR screenshots, so they are allowed only while SHOWING; otherwise
        // null is reported at once.
        if (mStage == Stage.SHOWING) {
            mARController.capturePhoto(onComplete);
        } else {
            onComplete.onComplete(null);
        }
    }

    @Override
    public void changePreviewMode(
            PreviewController controller,
            SharedProperties properties,
            PreviewMode previewMode,
            Callback<Boolean> onComplete
    ) {
        // Outside SHOWING the mode is not stored and false is reported. Choosing AR again reports
        // true with no further work.
        boolean changed = false;
        if (mStage == Stage.SHOWING) {
            changed = true;
            properties.setPreviewMode(previewMode);
            if (previewMode != PreviewMode.AR) {
                mStage = Stage.ENDING;
                // STARTING and STOPPING also take this branch; ARController.stopRecording answers
                // 0 at once in those states, so the exit goes on without waiting.
                if (mARController.getRecordState() != RecordState.OFF) {
                    mARController.stopRecording(duration -> onRecordingStoppedForExit(controller, properties, onComplete, duration));
                } else {
                    leaveArMode(controller, properties, onComplete);
                }
                return;
            }
        }
        onComplete.onComplete(changed);
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage drops older queued frames. The image is closed in finally even if
        // processing throws, since the reader holds at most 2 images and would stall otherwise.
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
            try {
                mARController.onImageAvailable(image);
            } finally {
                if (image != null) {
                    image.close();
                }
            }
        }
    }

    @Override
    public void onSessionReady(PreviewController controller, SharedProperties properties,
                               CameraCaptureSession session) {
        super.onSessionReady(controller, properties, session);

        // The first ready session starts frame delivery and completes the start callback.
        if (mStage == Stage.STARTING) {
            startRepeatingRequest(properties);
            mStage = Stage.SHOWING;
            if (mPendingCallback != null) {
                mPendingCallback.onComplete(true);
                mPendingCallback = null;
            }
        } else if (mStage == Stage.SWITCHING) {
            if (mSessionSet) {
                startRepeatingRequest(properties);
                mStage = Stage.SHOWING;
                if (mARController.getRecordState() == RecordState.PAUSED) {
                    mARController.resumeRecording();
                    mImageReader.setOnImageAvailableListener(this, properties.getProcessingHandler());
                }

                if (mPendingCallback != null) {
                    mPendingCallback.onComplete(true);
                    mPendingCallback = null;
                }
            }
        }
    }

    @Override
    public void onStateSet(PreviewController controller, SharedProperties properties) {
        super.onStateSet(controller, properties);

        // A new ARController is made for each state instance, then the startup chain begins.
        mARController = new ARController(properties.getDeepAR(), properties.getAREventListener());
        selectCameraConfig(properties);
    }

    @Override
    public void onSurfaceChanged(PreviewController controller, SharedProperties properties, Size size) {
        super.onSurfaceChanged(controller, properties, size);
        // Sizes other than the one the config expects are ignored while starting or switching;
        // when the expected size arrives, the chain goes on with the existing camera, a reopened
        // one, or a newly opened one.
        if ((mStage == Stage.STARTING || mStage == Stage.SWITCHING) && mCameraConfig != null) {
            Size surfaceSize = mCameraConfig.getBestSize();
            if (mCameraConfig.isSwappedDimensions()) {
                surfaceSize = new Size(mCameraConfig.getBestSize().getHeight(), mCameraConfig.getBestSize().getWidth());
            }
            if (surfaceSize.equals(size)) {
                if (properties.getCameraController().getDevice() != null) {
                    if (properties.getCameraController().getCurrentCameraInfo().isFrontFacing() ==
                            properties.getPreviewConfig().isFrontFacing()) {
                        startCaptureSession(properties);
                    } else {
                        properties.getCameraController().close(success -> onCameraClosedForOpen(properties, success));
                    }
                } else {
                    openCamera(properties);
                }
            }
        }
    }

    @Override
    public void releaseVisionProcessThread(SharedProperties properties) {
        // Currently no processing on the vision thread while in AR mode.
    }

    @Override
    public void start(
            PreviewController controller,
            SharedProperties properties,
            PreviewMode previewMode,
            PreviewConfig previewConfig,
            Callback<Boolean> onComplete
    ) {
        // AR is already active, so this only reports whether the state is still usable, which is
        // false once ENDING.
        onComplete.onComplete(mStage != Stage.ENDING);
    }

    @Override
    public void startRecording(PreviewController controller, SharedProperties properties, File file,
                               File thumbnailFile, ScreenOrientation screenOrientation,
                               CaptureMode captureMode, Callback<Boolean> onComplete) {
        // The record state must be OFF here, so a second start while one is pending or active
        // reports false.
        if (mStage == Stage.SHOWING && mARController.getRecordState() == RecordState.OFF) {
            mARController.startRecording(file, onComplete);
        } else {
            onComplete.onComplete(false);
        }
    }

    @Override
    public void startVisionProcessThread(SharedProperties properties) {
        // Currently no processing on the vision thread while in AR mode.
    }

    @Override
    public void stop(PreviewController controller, SharedProperties properties, Callback<Boolean> onComplete) {
        if (mStage != Stage.ENDING) {
            // leaveArMode exits only when the mode is not AR, so OFF is stored first. A repeated
            // stop while ENDING just reports true.
            properties.setPreviewMode(PreviewMode.OFF);
            mStage = Stage.ENDING;
            if (mARController.getRecordState() != RecordState.OFF) {
                mARController.stopRecording(duration -> onRecordingStoppedForStop(controller, properties, onComplete, duration));
            } else {
                leaveArMode(controller, properties, onComplete);
            }
        } else {
            onComplete.onComplete(true);
        }
    }

    @Override
    public void stopRecording(PreviewController controller, SharedProperties properties, Callback<Long> onComplete) {
        // Only RECORDING stops here; a PAUSED recording reports 0 without being stopped.
        if (mARController.getRecordState() == RecordState.RECORDING) {
            mARController.stopRecording(onComplete);
        } else {
            onComplete.onComplete(0L);
        }
    }

    @Override
    public void updatePreview(
            PreviewController controller,
            SharedProperties properties,
            PreviewConfig previewConfig,
            Callback<Boolean> onComplete
    ) {
        boolean changed = false;
        if (mStage == Stage.SHOWING) {
            changed = true;
            // A facing change rebuilds the whole camera chain and finishes through onSessionReady;
            // any other change is applied to the current request and reports true at once. Outside
            // SHOWING, false is reported.
            if (previewConfig.isFrontFacing() != properties.getPreviewConfig().isFrontFacing()) {
                mPendingCallback = onComplete;
                mStage = Stage.SWITCHING;
                mSessionSet = false;
                properties.setPreviewConfig(previewConfig);
                mPreviewRequestBuilder = null;

                // Posted to the processing handler, so the pause and teardown run in order with
                // frame delivery.
                properties.getProcessingHandler().post(() -> pauseAndStopSession(properties));
            } else {
                properties.setPreviewConfig(previewConfig);
                startRepeatingRequest(properties);
                onComplete.onComplete(true);
            }
        }
        if (!changed) {
            onComplete.onComplete(false);
        }
    }
}
