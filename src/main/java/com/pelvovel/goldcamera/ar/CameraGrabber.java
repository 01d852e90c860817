package com.pelvovel.goldcamera.ar;

import ai.deepar.ar.CameraResolutionPreset;
import ai.deepar.ar.DeepAR;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

/**
 * Camera for the full-screen AR screen: opens a lens at the resolution preset and hands every
 * NV21 preview frame to DeepAR, which renders it to its own surface. Camera work runs in order on
 * one background thread.
 */
@SuppressWarnings("deprecation")
public class CameraGrabber {

    public interface Listener {
        void onCameraInitialized();

        void onCameraError(String error);
    }

    private static final int FRAME_BUFFERS = 2;

    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private Camera camera;
    // Dummy target: the old camera API only streams frames while it has a preview target.
    private SurfaceTexture previewTexture;
    private ByteBuffer frameBuffer;
    private Listener listener;
    private volatile DeepAR frameReceiver;
    private int width = 640;
    private int height = 480;
    private int orientation;
    // Camera.CameraInfo facing: 0 back, 1 front. AR lenses start on the front camera.
    private int currCameraDevice = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Preset names carry the size, e.g. P640x480.
     */
    public void setResolutionPreset(CameraResolutionPreset preset) {
        String[] size = preset.name().substring(1).split("x");
        width = Integer.parseInt(size[0]);
        height = Integer.parseInt(size[1]);
    }

    public void initCamera(Listener listener) {
        this.listener = listener;
        if (cameraThread == null) {
            cameraThread = new HandlerThread("AR camera");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
        cameraHandler.post(this::openCamera);
    }

    private void openCamera() {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == currCameraDevice) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            listener.onCameraError("No camera with facing " + currCameraDevice);
            return;
        }
        try {
            camera = Camera.open(cameraId);
            orientation = info.orientation;
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // The camera may round to a size it has.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            width = previewSize.width;
            height = previewSize.height;

            int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            frameBuffer = ByteBuffer.allocateDirect(bufferSize);
            frameBuffer.order(ByteOrder.nativeOrder());
            for (int i = 0; i < FRAME_BUFFERS; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
            camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
        } catch (IOException | RuntimeException e) {
            Timber.e(e);
            closeCamera();
            listener.onCameraError(e.getMessage());
            return;
        }
        listener.onCameraInitialized();
    }

    private void onPreviewFrame(byte[] data, Camera camera) {
        DeepAR receiver = frameReceiver;
        if (receiver != null) {
            frameBuffer.put(data);
            frameBuffer.position(0);
            receiver.receiveFrame(frameBuffer, width, height, orientation,
                    currCameraDevice == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        // The buffer goes back to the camera for the next frame.
        camera.addCallbackBuffer(data);
    }

    /**
     * Null stops handing frames on.
     */
    public void setFrameReceiver(DeepAR frameReceiver) {
        this.frameReceiver = frameReceiver;
    }

    public void startPreview() {
        cameraHandler.post(() -> {
            if (camera != null) {
                camera.startPreview();
            }
        });
    }

    public void stopPreview() {
        cameraHandler.post(() -> {
            if (camera != null) {
                camera.stopPreview();
            }
        });
    }

    public void releaseCamera() {
        cameraHandler.post(this::closeCamera);
        cameraThread.quitSafely();
        cameraThread = null;
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    public int getCurrCameraDevice() {
        return currCameraDevice;
    }

    /**
     * Reopens on the other lens; the listener is told again once it runs.
     */
    public void changeCameraDevice(int cameraDevice) {
        if (cameraDevice == currCameraDevice) {
            return;
        }
        currCameraDevice = cameraDevice;
        cameraHandler.post(() -> {
            closeCamera();
            openCamera();
        });
    }
}
