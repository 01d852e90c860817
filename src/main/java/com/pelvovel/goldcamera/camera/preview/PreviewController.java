/*
 * Fronts a camera preview with a state machine: every public command and every session or surface
 * callback is forwarded to the current PreviewState, together with this controller and one
 * SharedProperties object. That object holds the camera and processing threads, camera configs,
 * image readers, surface size and the optional vision and DeepAR objects. After construction,
 * states change only through setPreviewState, which logs the move and then calls the new state's
 * onStateSet. Camera queries such as flash, zoom and effects read the photo config's CameraInfo
 * and fall back to defaults while none exists.
 */
package com.pelvovel.goldcamera.camera.preview;

import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.util.Size;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CameraController;
import com.pelvovel.goldcamera.camera.session.SessionController;
import com.pelvovel.goldcamera.vision.MLVisionController;

import java.io.File;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

public class PreviewController implements SessionController.SessionReadyListener, SurfaceHolder.Callback {

    private PreviewState previewState;
    private SharedProperties sharedProperties;

    public PreviewController(Activity activity, PreviewConfig previewConfig, AutoFitSurfaceView surfaceView, DeepAR deepAR, AREventListener AREventListener) {
        // Passing this to SessionController makes the controller the session-ready listener, so
        // onReady reaches whichever state is current.
        sharedProperties = new SharedProperties(surfaceView, new CameraController(activity), new SessionController(this), deepAR,AREventListener);
        // Starts in OffPreviewState with a no-op callback; it is assigned directly rather than
        // through setPreviewState, so no transition is logged and onStateSet does not run for it.
        previewState = new OffPreviewState(aVoid -> {
        });
        // Stored before any state runs, so later commands can read it from sharedProperties.
        sharedProperties.setPreviewConfig(previewConfig);
        // Registering here keeps the surface size in sharedProperties current through
        // surfaceChanged and surfaceDestroyed.
        surfaceView.getHolder().addCallback(this);
        // Must come before the post below, because the processing handler is null until
        // createResources builds its thread.
        sharedProperties.createResources();
        // Runs on the processing thread: it loads the FFmpeg native library, starts a 1080x1440
        // rotate=90 filter and a recorder, then stops both; any filter or recorder exception is
        // logged, not thrown.
        sharedProperties.getProcessingHandler().post(() -> {
            Loader.load(ffmpeg.class);
            try {
                FFmpegFrameFilter filter = new FFmpegFrameFilter(
                        "rotate=90", 1080, 1440);
                filter.start();
                FFmpegFrameRecorder recorder = new FFmpegFrameRecorder("test.mp4", 1080, 1440, 1);
                try {
                    recorder.start();
                } catch (FrameRecorder.Exception e) {
                    // Stops the already-started filter before rethrowing, so the outer catch logs
                    // the recorder failure without leaving the filter running.
                    filter.stop();
                    throw e;
                }
                filter.stop();
                recorder.stop();
            } catch (FrameRecorder.Exception | FrameFilter.Exception e) {
                Timber.e(e, "FFmpeg filter/recorder test failed");
            }
        });
    }

    // Dedicated set state method combining state logging
    void setPreviewState(PreviewState state) {
        // Logs before reassigning, so the first name is the outgoing state.
        Timber.d("Preview state from %s to %s", previewState.getClass().getSimpleName(), state.getClass().getSimpleName());
        previewState = state;
        // Runs after the field is updated, so the new state is already current when its onStateSet
        // executes.
        previewState.onStateSet(this, sharedProperties);
    }

    public void capturePhoto(@NonNull Callback<byte[]> callback) {
        previewState.capturePhoto(this, sharedProperties, callback);
    }

    public void changePreviewMode(@NonNull PreviewMode previewMode, @NonNull Callback<Boolean> callback) {
        previewState.changePreviewMode(this, sharedProperties, previewMode, callback);
    }

    public void changePreviewMode(@NonNull PreviewMode previewMode, @NonNull PreviewConfig previewConfig, @NonNull Callback<Boolean> callback) {
        // The state call takes no config, so the new one is stored in sharedProperties first,
        // where the state can reach it.
        sharedProperties.setPreviewConfig(previewConfig);
        previewState.changePreviewMode(this, sharedProperties, previewMode, callback);
    }

    /**
     * Get Rect representing full size of the sensor in pixels.
     */
    @Nullable
    public Rect getActiveArraySize() {
        // Returns null until a photo config has been set, for example by
        // PreviewUtil.populateProperties; the queries below use the same check and return an empty
        // SparseArray, 0 or false instead.
        if (sharedProperties.getPhotoConfig() != null)
            return sharedProperties.getPhotoConfig().getCameraInfo().getActiveArraySize();
        else
            return null;
    }

    @NonNull
    public SparseArray<String> getEffects() {
        if (sharedProperties.getPhotoConfig() != null)
            return sharedProperties.getPhotoConfig().getCameraInfo().getEffects();
        else
            return new SparseArray<>();
    }

    public float getMaxZoom() {
        if (sharedProperties.getPhotoConfig() != null)
            return sharedProperties.getPhotoConfig().getCameraInfo().getMaxZoom();
        else
            return 0;
    }

    public MLVisionController getMlVisionController() {
        return sharedProperties.getMlVisionController();
    }

    @NonNull
    public SparseArray<String> getModes() {
        if (sharedProperties.getPhotoConfig() != null)
            return sharedProperties.getPhotoConfig().getCameraInfo().getModes();
        else
            return new SparseArray<>();
    }
    @NonNull
    public PreviewConfig getPreviewConfig() {
        return sharedProperties.getPreviewConfig();
    }

    @NonNull
    public PreviewMode getPreviewMode() {
        return sharedProperties.getPreviewMode();
    }

    public boolean isFlashAvailable() {
        if (sharedProperties.getPhotoConfig() != null)
            return sharedProperties.getPhotoConfig().getCameraInfo().isFlashAvailable();
        else
            return false;
    }

    public boolean isFocusEnabled() {
        if (sharedProperties.getPhotoConfig() != null)
            return sharedProperties.getPhotoConfig().getCameraInfo().isFocusEnabled();
        else
            return false;
    }

    @Override
    public void onReady(@NonNull CameraCaptureSession cameraCaptureSession) {
        previewState.onSessionReady(this, sharedProperties, cameraCaptureSession);
    }

    public void setMlVisionController(MLVisionController aMlVisionController) {
        // The vision thread is released only when an existing controller is being cleared, and
        // before the field is nulled so the state still sees the old one; setting a non-null
        // controller does not start the thread here.
        if (aMlVisionController == null && sharedProperties.getMlVisionController() != null)
            previewState.releaseVisionProcessThread(sharedProperties);
        sharedProperties.setMlVisionController(aMlVisionController);
    }

    public void start(@NonNull PreviewMode previewMode, @NonNull PreviewConfig previewConfig, @NonNull Callback<Boolean> callback) {
        previewState.start(this, sharedProperties, previewMode, previewConfig, callback);
    }

    public void startRecording(@NonNull File videoFile, @NonNull File thumbnailFile, @NonNull ScreenOrientation screenOrientation, CaptureMode captureMode, @NonNull Callback<Boolean> callback) {
        previewState.startRecording(this, sharedProperties, videoFile, thumbnailFile, screenOrientation, captureMode, callback);
    }

    public void stop(@NonNull Callback<Boolean> callback) {
        previewState.stop(this, sharedProperties, callback);
    }

    public void stopRecording(@NonNull Callback<Long> callback) {
        previewState.stopRecording(this, sharedProperties, callback);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Stored before notifying the state, which receives the same Size instance that
        // sharedProperties now holds.
        sharedProperties.setSurfaceSize(new Size(width, height));
        previewState.onSurfaceChanged(this, sharedProperties, sharedProperties.getSurfaceSize());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Records a 0x0 size, the same as the initial value in SharedProperties, without notifying
        // the state.
        sharedProperties.setSurfaceSize(new Size(0, 0));
    }

    public void updatePreview(@NonNull PreviewConfig previewConfig, @NonNull Callback<Boolean> callback) {
        previewState.updatePreview(this, sharedProperties, previewConfig, callback);
    }
}
