package com.pelvovel.goldcamera.camera.preview;

import ai.deepar.ar.ARErrorType;
import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.view.Surface;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.CameraConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

/**
 * Extends DeepAR functionality with camera specifics. Manages its own state, which must be
 * synchronized with state set through DeepAR. Called by ARPreviewState.
 */

public class ARController implements AREventListener {

    private DeepAR mDeepAR;
    private AREventListener mListener;
    private RecordState mRecordState;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mSensorOrientation;
    private boolean mFrontFacing;
    /**
     * Time of videoRecordingStarted. The reported duration runs from here to
     * videoRecordingFinished, so paused intervals are included.
     */
    private long mRecordStartNanos;
    /**
     * These are reused across frames and only grow. The frame array and the direct buffer are
     * always reallocated together at the same size, so putting the whole array fits the buffer's
     * capacity.
     */
    private byte[] mFrameBuffer;
    private byte[] mRowBuffer;
    private ByteBuffer mDirectBuffer;
    private Callback<byte[]> mPhotoCallback;
    private Callback<Boolean> mStartCallback;
    private Callback<Long> mStopCallback;

    /**
     * State of the video recording done through DeepAR.
     */
    public enum RecordState {
        /**
         * OFF goes to STARTING in startRecording and to RECORDING in videoRecordingStarted.
         * RECORDING and PAUSED swap through pause and resume, stopRecording moves to STOPPING, and
         * videoRecordingFinished returns to OFF. A failure returns to OFF only while a start
         * callback is pending.
         */
        OFF,
        STARTING,
        RECORDING,
        PAUSED,
        STOPPING
    }

    public ARController(DeepAR deepAR, AREventListener listener) {
        mDeepAR = deepAR;
        mListener = listener;
        mRecordState = RecordState.OFF;
        // Empty rather than null, so the first frame's length check triggers allocation.
        mFrameBuffer = new byte[0];
        mRowBuffer = new byte[0];
        mDirectBuffer = ByteBuffer.allocateDirect(0);
    }

    /**
     * Capture a still image from deepAR.
     *
     * @param onComplete callback
     */
    public void capturePhoto(Callback<byte[]> onComplete) {
        // Only one capture is tracked. A second call before screenshotTaken gets null at once.
        if (mPhotoCallback != null) {
            onComplete.onComplete(null);
            return;
        }
        mPhotoCallback = onComplete;
        mDeepAR.takeScreenshot();
    }

    /**
     * Responds to an event from deepAR.
     *
     * @param message the message
     */
    @Override
    public void effectSwitched(String message) {
        Timber.d("AR switch to %s", message);
        mListener.effectSwitched(message);
    }

    /**
     * Logs an AR error and forwards it to the listener.
     *
     * @param errorType the AR error type
     * @param message   any message
     */
    @Override
    public void error(ARErrorType errorType, String message) {
        Timber.e(message);
        mListener.error(errorType, message);
    }

    /**
     * Updates the information regarding person presence in the frame.
     *
     * @param faceVisibility face visibility
     */
    @Override
    public void faceVisibilityChanged(boolean faceVisibility) {
        mListener.faceVisibilityChanged(faceVisibility);
    }

    /**
     * Does nothing.
     *
     * @param image the image to be ignored
     */
    @Override
    public void frameAvailable(Image image) {
        // Do nothing
    }

    /**
     * Gets the recording state.
     *
     * @return the record state
     */
    public RecordState getRecordState() {
        return mRecordState;
    }

    /**
     * Updates the state of preview as image appears or disappears from the frame.
     *
     * @param imagePresence image presence
     * @param image         image
     */
    @Override
    public void imageVisibilityChanged(String image, boolean imagePresence) {
        mListener.imageVisibilityChanged(image, imagePresence);
    }

    /**
     * Gives a message in case AR is successfully initialized.
     */
    @Override
    public void initialized() {
        Timber.d("AR initialized");
        mListener.initialized();
    }

    /**
     * Updates deepAR with the latest frame data.
     *
     * @param image the image
     */
    public void onImageAvailable(Image image) {
        Rect imageRect = image.getCropRect();
        int imageFormat = image.getFormat();
        int width = imageRect.width();
        int height = imageRect.height();

        Image.Plane[] planes = image.getPlanes();

        // For YUV_420_888, getBitsPerPixel is 12, so a 640x480 crop needs 640*480*12/8 = 460800
        // bytes of NV21.
        int bufferSize = width * height * ImageFormat.getBitsPerPixel(imageFormat) / 8;

        // Re-allocate byte arrays if necessary.
        if (mFrameBuffer.length < bufferSize) {
            mFrameBuffer = new byte[bufferSize];

            mDirectBuffer = ByteBuffer.allocateDirect(bufferSize);
            mDirectBuffer.order(ByteOrder.nativeOrder());
            ((Buffer) mDirectBuffer).position(0);
        }
        // Row stride can exceed the width because of padding, so the scratch row is sized by the
        // stride of plane 0.
        if (mRowBuffer == null || mRowBuffer.length < planes[0].getRowStride()) {
            mRowBuffer = new byte[planes[0].getRowStride()];
        }

        PreviewUtil.Yuv420ImageToNV21Data(image, mFrameBuffer, mRowBuffer);

        // Copy the NV21 data into the direct buffer handed to DeepAR.
        mDirectBuffer.put(mFrameBuffer);
        ((Buffer) mDirectBuffer).position(0);

        // The put advanced the position to the end. It was reset to 0 just before this, so DeepAR
        // reads the frame from the start.
        mDeepAR.receiveFrame(mDirectBuffer, width, height, mSensorOrientation, mFrontFacing);

    }

    /**
     * If recording is in progress, pauses it.
     */
    public void pauseRecording() {
        if (mRecordState == RecordState.RECORDING) {
            mRecordState = RecordState.PAUSED;
            mDeepAR.pauseVideoRecording();
        }
    }

    /**
     * If recording is paused, resumes it.
     */
    public void resumeRecording() {
        if (mRecordState == RecordState.PAUSED) {
            mRecordState = RecordState.RECORDING;
            mDeepAR.resumeVideoRecording();
        }
    }

    /**
     * Responds to the screenshot taken by deepAR.
     *
     * @param bitmap image bitmap
     */
    @Override
    public void screenshotTaken(Bitmap bitmap) {
        // The listener is told of every screenshot, including ones not requested through
        // capturePhoto.
        mListener.screenshotTaken(bitmap);
        if (mPhotoCallback != null) {
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                mPhotoCallback.onComplete(stream.toByteArray());
            } catch (IOException e) {
                Timber.e(e);
                // The caller gets null when writing the compressed output fails.
                mPhotoCallback.onComplete(null);
            }
            // Cleared so a later screenshot does not complete the same request twice.
            mPhotoCallback = null;
        }
    }

    /**
     * Saves the camera configuration and camera info.
     *
     * @param config the camera config
     */
    public void setCameraConfig(CameraConfig config) {
        mPreviewWidth = config.getBestSize().getWidth();
        mPreviewHeight = config.getBestSize().getHeight();
        mSensorOrientation = config.getCameraInfo().getSensorOrientation();
        mFrontFacing = config.getCameraInfo().isFrontFacing();
    }

    /**
     * Gives a logging message when AR shuts down successfully.
     */
    @Override
    public void shutdownFinished() {
        Timber.d("AR shutdown finished");
        mListener.shutdownFinished();

    }

    /**
     * Starts the DeepAR platform.
     *
     * @param renderSurface renders surface
     * @param width         width
     * @param height        height
     */
    public void start(Surface renderSurface, int width, int height) {

        // Registers itself so DeepAR events reach this class, which forwards them to mListener.
        mDeepAR.setAREventListener(this);
        mDeepAR.setRenderSurface(renderSurface, width, height);
    }

    /**
     * Starts video recording.
     *
     * @param file     the output file
     * @param callback return callback
     */
    public void startRecording(File file, Callback<Boolean> callback) {
        if (mRecordState == RecordState.OFF) {
            mRecordState = RecordState.STARTING;
            mStartCallback = callback;

            int width = mPreviewWidth;
            int height = mPreviewHeight;
            // Recording is always portrait: the shorter preview side becomes the width, so
            // 1280x720 becomes 720x1280.
            if (width > height) {
                width = mPreviewHeight;
                height = mPreviewWidth;
            }

            mDeepAR.startVideoRecording(file.getPath(), width, height);

        } else {
            // Any state other than OFF rejects the request at once.
            callback.onComplete(false);
        }
    }

    /**
     * Stops DeepAR.
     */
    public void stop() {
        mDeepAR.release();
    }

    /**
     * Stops video recording.
     *
     * @param callback returns the duration of the recorded video.
     */
    public void stopRecording(Callback<Long> callback) {
        if (mRecordState == RecordState.RECORDING || mRecordState == RecordState.PAUSED) {
            mRecordState = RecordState.STOPPING;
            mStopCallback = callback;
            mDeepAR.stopVideoRecording();
        } else {
            // Nothing is being recorded, so a zero duration is reported immediately.
            callback.onComplete(0L);
        }
    }

    /**
     * Responds to a failed video recording.
     */
    @Override
    public void videoRecordingFailed() {
        Timber.v("Video recording failed");
        mListener.videoRecordingFailed();
        // A failure while starting reaches the start callback, and one while stopping reports a
        // zero duration. Failures while recording leave the record state unchanged.
        if (mStartCallback != null) {
            mRecordState = RecordState.OFF;
            mStartCallback.onComplete(false);
            mStartCallback = null;
        } else if (mRecordState == RecordState.STOPPING && mStopCallback != null) {
            mRecordState = RecordState.OFF;
            mStopCallback.onComplete(0L);
        }
    }

    /**
     * Callback for recording complete.
     */
    @Override
    public void videoRecordingFinished() {
        Timber.v("Video recording finished");
        mListener.videoRecordingFinished();
        if (mRecordState == RecordState.STOPPING) {
            mRecordState = RecordState.OFF;
            if (mStopCallback != null) {
                // Nanoseconds to milliseconds: 3,500,000,000 ns gives 3500.
                long duration = (System.nanoTime() - mRecordStartNanos) / 1000000;
                mStopCallback.onComplete(duration);
            }
        }
    }

    /**
     * Callback for preparation.
     */
    @Override
    public void videoRecordingPrepared() {
        Timber.v("Video recording prepared");
        mListener.videoRecordingPrepared();
    }

    /**
     * Callback for start of video recording.
     */
    @Override
    public void videoRecordingStarted() {
        Timber.v("Video recording started");
        mListener.videoRecordingStarted();
        // Ignored unless startRecording is waiting for it.
        if (mRecordState == RecordState.STARTING) {
            mRecordState = RecordState.RECORDING;
            mRecordStartNanos = System.nanoTime();
            if (mStartCallback != null) {
                mStartCallback.onComplete(true);
                mStartCallback = null;
            }
        }
    }
}
