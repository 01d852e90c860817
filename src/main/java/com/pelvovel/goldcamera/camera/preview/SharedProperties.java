/*
 * Holds the state that PreviewController and its preview states share: two handler threads, the
 * camera and session controllers, photo and video camera configs with their image readers, the
 * current preview config and mode, the surface size and the optional vision and DeepAR objects.
 * The threads exist only between createResources and releaseResources, so the handler getters
 * return null outside that window. Most fields are plain get/set pairs with no synchronization.
 * PreviewUtil.populateProperties fills the configs and readers together.
 */
package com.pelvovel.goldcamera.camera.preview;

import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraController;
import com.pelvovel.goldcamera.camera.session.SessionController;
import com.pelvovel.goldcamera.vision.MLVisionController;

public class SharedProperties {

    private HandlerThread cameraThread;
    private Handler cameraHandler;

    private HandlerThread processingThread;
    private Handler processingHandler;

    private CameraController cameraController;
    private CameraConfig photoConfig;
    private CameraConfig videoConfig;

    private PreviewConfig previewConfig;

    private ImageReader photoImageReader;
    private ImageReader videoImageReader;

    private PreviewMode previewMode;
    private Size surfaceSize;
    private SessionController sessionController;
    private AutoFitSurfaceView surfaceView;

    private MLVisionController mlVisionController;
    private AREventListener aREventListener;
    private DeepAR deepAR;


    /**
     * Starts with a 0x0 surface size and PHOTO mode; configs, readers and threads stay null until
     * populated or created.
     */
    SharedProperties(AutoFitSurfaceView surfaceView, CameraController cameraController, SessionController sessionController, DeepAR deepAR,AREventListener AREventListener) {
        this.surfaceView = surfaceView;
        this.cameraController = cameraController;
        this.sessionController = sessionController;
        this.deepAR = deepAR;
        this.aREventListener = AREventListener;
        surfaceSize = new Size(0, 0);
        previewMode = PreviewMode.PHOTO;
    }

    /**
     * Idempotent: each thread is created only when absent, so repeated calls keep the existing
     * threads and handlers.
     */
    public void createResources() {
        if (cameraThread == null) {
            cameraThread = new HandlerThread("Camera Handler");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
        if (processingThread == null) {
            processingThread = new HandlerThread("Processing Handler");
            processingThread.start();
            processingHandler = new Handler(processingThread.getLooper());
        }
    }

    public AREventListener getAREventListener() {
        return aREventListener;
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    public Handler getCameraHandler() {
        return cameraHandler;
    }

    public DeepAR getDeepAR() {
        return deepAR;
    }

    public MLVisionController getMlVisionController() {
        return mlVisionController;
    }

    public CameraConfig getPhotoConfig() {
        return photoConfig;
    }

    public ImageReader getPhotoImageReader() {
        return photoImageReader;
    }

    public PreviewConfig getPreviewConfig() {
        return previewConfig;
    }

    public PreviewMode getPreviewMode() {
        return previewMode;
    }

    public Handler getProcessingHandler() {
        return processingHandler;
    }

    public SessionController getSessionController() {
        return sessionController;
    }

    public Size getSurfaceSize() {
        return surfaceSize;
    }

    public AutoFitSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public CameraConfig getVideoConfig() {
        return videoConfig;
    }

    public ImageReader getVideoImageReader() {
        return videoImageReader;
    }

    /**
     * Closes both readers and quits both threads with quitSafely, which lets messages already due
     * finish; fields are nulled so a later createResources can rebuild the threads.
     */
    public void releaseResources() {
        if (videoImageReader != null) {
            videoImageReader.close();
            videoImageReader = null;
        }
        if (photoImageReader != null) {
            photoImageReader.close();
            photoImageReader = null;
        }
        if (cameraThread != null) {
            cameraThread.quitSafely();
            cameraThread = null;
            cameraHandler = null;
        }
        if (processingThread != null) {
            processingThread.quitSafely();
            processingThread = null;
            processingHandler = null;
        }
    }

    public void setMlVisionController(MLVisionController mlVisionController) {
        this.mlVisionController = mlVisionController;
    }

    public void setPhotoConfig(CameraConfig photoConfig) {
        this.photoConfig = photoConfig;
    }

    /**
     * Replaces the reference without closing the previous reader, so the caller must close it, as
     * populateProperties does.
     */
    public void setPhotoImageReader(ImageReader photoImageReader) {
        this.photoImageReader = photoImageReader;
    }

    /**
     * Returns this so calls can be chained; setSurfaceSize does the same.
     */
    public SharedProperties setPreviewConfig(PreviewConfig previewConfig) {
        this.previewConfig = previewConfig;
        return this;
    }

    public void setPreviewMode(PreviewMode previewMode) {
        this.previewMode = previewMode;
    }

    public SharedProperties setSurfaceSize(Size surfaceSize) {
        this.surfaceSize = surfaceSize;
        return this;
    }

    public void setVideoConfig(CameraConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    /**
     * Like setPhotoImageReader, this leaves closing any replaced reader to the caller.
     */
    public void setVideoImageReader(ImageReader videoImageReader) {
        this.videoImageReader = videoImageReader;
    }

}
