package com.pelvovel.cameraplus.sdk;

/**
 * SDK-level types shared by the renderers.
 */
public final class CPSdk {

    private CPSdk() {
    }

    /**
     * Placement of a sticker over a photo: position and scale as fractions of the frame, rotation
     * in degrees.
     */
    public static class StickerProperties {
        private final float x;
        private final float y;
        private final float scale;
        private final float rotation;

        public StickerProperties(float x, float y, float scale, float rotation) {
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.rotation = rotation;
        }

        public float getRotation() {
            return rotation;
        }

        public float getScale() {
            return scale;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
