/*
 * Holds a frame's width, height and rotation as an immutable value, created only through the
 * nested Builder because the constructor is private.
 */
package com.pelvovel.goldcamera.vision.overlay;

public class FrameMetadata {

    private final int width;
    private final int height;
    private final int rotation;

    private FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Setters return the builder so calls can chain, and any setter left uncalled leaves its value
     * at 0.
     */
    public static class Builder {

        private int width;
        private int height;
        private int rotation;

        public FrameMetadata.Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public FrameMetadata.Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public FrameMetadata.Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        /**
         * Each call makes a new FrameMetadata from the current values, so one builder can produce
         * several.
         */
        public FrameMetadata build() {
            return new FrameMetadata(width, height, rotation);
        }
    }
}
