package com.pelvovel.cameraplus.sdk.moveableprop;

import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

/**
 * Placement of a movable item, independent of the canvas it is drawn on: x and y are the item's
 * top-left before scaling and rotation, as fractions of the canvas width and height; scale and
 * rotation (degrees, clockwise) turn the item about its own centre.
 */
public class Layer {
    // Pinching stays within these bounds, so an item can neither vanish nor swamp the view.
    private static final float MIN_SCALE = 0.1f;
    private static final float MAX_SCALE = 10f;

    private float x;
    private float y;
    private float scale = 1f;
    private float rotationInDegrees;

    public Layer() {
    }

    /**
     * Places a cropped sticker where its art put it: the render offset as a fraction of the frame,
     * unscaled and upright.
     */
    public Layer(FrameProperties properties, StickerRenderInfo renderInfo) {
        x = (float) renderInfo.getX() / properties.getWidth();
        y = (float) renderInfo.getY() / properties.getHeight();
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotationInDegrees() {
        return rotationInDegrees;
    }

    public void setRotationInDegrees(float rotationInDegrees) {
        this.rotationInDegrees = rotationInDegrees;
    }

    public void postTranslate(float dx, float dy) {
        x += dx;
        y += dy;
    }

    /**
     * Adds to the scale: a pinch factor of 1.05 arrives as 0.05.
     */
    public void postScale(float delta) {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale + delta));
    }

    public void postRotate(float degrees) {
        rotationInDegrees = (rotationInDegrees + degrees) % 360f;
    }
}
