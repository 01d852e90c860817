package com.pelvovel.cameraplus.sdk.moveableprop.widget.entity;

import android.graphics.Bitmap;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;

/**
 * A frame's sticker. The bitmap is in frame pixels, so it is drawn at the canvas-to-frame width
 * ratio: a 1080-wide frame's sticker doubles on a 2160-wide photo.
 */
public class ImageEntity extends MotionEntity {
    private final Frame frame;

    public ImageEntity(Layer layer, Bitmap bitmap, Frame frame, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        this.bitmap = bitmap;
        this.frame = frame;
        baseScale = (float) canvasWidth / frame.getFrameProperties().getWidth();
        updateMatrix();
    }

    @Override
    public boolean isMovable() {
        return frame.getFrameInfo().isMovable();
    }
}
