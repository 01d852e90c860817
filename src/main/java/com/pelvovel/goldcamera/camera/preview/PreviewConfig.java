/*
 * Holds every preview and capture setting in final fields. A change copies the current config into
 * Builder(PreviewConfig), sets only the values that differ and builds a new instance, so an
 * existing config is never altered. Photo size, video size, display rotation, fps and bitrate have
 * no setters. Only the seven-argument constructor fixes them, and every copy keeps them. Zoom and
 * metering start as null and HDR as false. Effect and mode start at OFF and DISABLED until they
 * are set.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import com.pelvovel.goldcamera.camera.FlashState;

/**
 * Immutable settings of the preview and its captures. Changes go through a Builder copy and
 * PreviewController.updatePreview.
 */
public class PreviewConfig {
    private final boolean frontFacing;
    private final Size photoSize;
    private final Size videoSize;
    private final int displayRotation;
    private final int fps;
    private final FlashState flashState;
    private final int bitrate;
    private final Rect zoomRect;
    private final MeteringRectangle meteringRectangle;
    private final int effect;
    private final int mode;
    private final boolean enableHdr;

    /**
     * Takes each value from the builder as it is at the moment build is called. Later calls on the
     * same builder do not reach this instance.
     */
    private PreviewConfig(Builder builder) {
        frontFacing = builder.frontFacing;
        photoSize = builder.photoSize;
        videoSize = builder.videoSize;
        displayRotation = builder.displayRotation;
        fps = builder.fps;
        flashState = builder.flashState;
        bitrate = builder.bitrate;
        zoomRect = builder.zoomRect;
        meteringRectangle = builder.meteringRectangle;
        effect = builder.effect;
        mode = builder.mode;
        enableHdr = builder.enableHdr;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public Size getPhotoSize() {
        return photoSize;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    /**
     * Surface.ROTATION_* of the display.
     */
    public int getDisplayRotation() {
        return displayRotation;
    }

    public int getFps() {
        return fps;
    }

    public FlashState getFlashState() {
        return flashState;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Crop region for SCALER_CROP_REGION; null when not zoomed.
     */
    public Rect getZoomRect() {
        return zoomRect;
    }

    /**
     * Tap-to-focus region; null means continuous autofocus.
     */
    public MeteringRectangle getMeteringRectangle() {
        return meteringRectangle;
    }

    /**
     * CONTROL_EFFECT_MODE value.
     */
    public int getEffect() {
        return effect;
    }

    /**
     * CONTROL_SCENE_MODE value.
     */
    public int getMode() {
        return mode;
    }

    public boolean isEnableHdr() {
        return enableHdr;
    }

    public static class Builder {
        private boolean frontFacing;
        private Size photoSize;
        private Size videoSize;
        private int displayRotation;
        private int fps;
        private FlashState flashState;
        private int bitrate;
        private Rect zoomRect;
        private MeteringRectangle meteringRectangle;
        /**
         * These defaults keep a config built from scratch at no effect and no scene mode. The
         * seven-argument constructor leaves them untouched.
         */
        private int effect = CameraMetadata.CONTROL_EFFECT_MODE_OFF;
        private int mode = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
        private boolean enableHdr;

        public Builder(boolean frontFacing, Size photoSize, Size videoSize, int displayRotation,
                       int fps, FlashState flashState, int bitrate) {
            this.frontFacing = frontFacing;
            this.photoSize = photoSize;
            this.videoSize = videoSize;
            this.displayRotation = displayRotation;
            this.fps = fps;
            this.flashState = flashState;
            this.bitrate = bitrate;
        }

        /**
         * Reads the other config's private fields directly and carries over every one, including
         * the nullable zoomRect and meteringRectangle. This lets a single setter change one
         * setting and keep the rest. For example, setFlashState(ON) on a zoomed config keeps the
         * same zoomRect.
         */
        public Builder(PreviewConfig config) {
            frontFacing = config.frontFacing;
            photoSize = config.photoSize;
            videoSize = config.videoSize;
            displayRotation = config.displayRotation;
            fps = config.fps;
            flashState = config.flashState;
            bitrate = config.bitrate;
            zoomRect = config.zoomRect;
            meteringRectangle = config.meteringRectangle;
            effect = config.effect;
            mode = config.mode;
            enableHdr = config.enableHdr;
        }

        public Builder setFrontFacing(boolean frontFacing) {
            this.frontFacing = frontFacing;
            return this;
        }

        public Builder setFlashState(FlashState flashState) {
            this.flashState = flashState;
            return this;
        }

        /**
         * Passing null clears the zoom, because the getter treats null as not zoomed.
         */
        public Builder setZoomRect(Rect zoomRect) {
            this.zoomRect = zoomRect;
            return this;
        }

        /**
         * Passing null returns the preview to continuous autofocus.
         */
        public Builder setMeteringRectangle(MeteringRectangle meteringRectangle) {
            this.meteringRectangle = meteringRectangle;
            return this;
        }

        public Builder setEffect(int effect) {
            this.effect = effect;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setEnableHdr(boolean enableHdr) {
            this.enableHdr = enableHdr;
            return this;
        }

        /**
         * Can be called more than once. Each call returns a separate instance that holds the
         * builder's values at that moment.
         */
        public PreviewConfig build() {
            return new PreviewConfig(this);
        }
    }
}
