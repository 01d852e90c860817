package com.pelvovel.goldcamera.framepager;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

/**
 * A sticker page also holds where the user placed the sticker, so a save draws it there.
 */
public class StickerFramePage extends FramePage {

    private float x;
    private float y;
    private float scale;
    private float rotation;

    public StickerFramePage(Frame frame, StickerRenderInfo renderInfo) {
        super(frame, FrameType.STICKER);
        // Starts where the pager first shows the sticker, so a save without any move matches the
        // screen.
        Layer layer = new Layer(frame.getFrameProperties(), renderInfo);
        x = layer.getX();
        y = layer.getY();
        scale = layer.getScale();
        rotation = layer.getRotationInDegrees();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
