package com.pelvovel.cameraplus.ui.overlay;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.ui.common.FrameItem;

import java.io.File;

/**
 * The rendered frame chosen for the overlay: the item picked, its render result and, once the
 * sticker is shown, the layer that places it. Callers compare overlays by identity.
 */
public class Overlay {
    private final FrameItem frameItem;
    private final FrameRenderResult frameRenderResult;
    private Layer stickerLayer;

    public Overlay(FrameItem frameItem, FrameRenderResult frameRenderResult) {
        this.frameItem = frameItem;
        this.frameRenderResult = frameRenderResult;
    }

    public FrameItem getFrameItem() {
        return frameItem;
    }

    public FrameRenderResult getFrameRenderResult() {
        return frameRenderResult;
    }

    public Frame getFrame() {
        return frameRenderResult.getTask().getFrame();
    }

    /**
     * Null when the render made no filter image.
     */
    public File getFilterFile() {
        String path = frameRenderResult.getFilterPath();
        return path != null ? new File(path) : null;
    }

    /**
     * Null when the render made no sticker image.
     */
    public File getStickerFile() {
        String path = frameRenderResult.getStickerPath();
        return path != null ? new File(path) : null;
    }

    /**
     * Null until the sticker has been placed on the overlay view.
     */
    public Layer getStickerLayer() {
        return stickerLayer;
    }

    public void setStickerLayer(Layer stickerLayer) {
        this.stickerLayer = stickerLayer;
    }
}
