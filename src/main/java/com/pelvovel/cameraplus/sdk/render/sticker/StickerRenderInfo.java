package com.pelvovel.cameraplus.sdk.render.sticker;

/**
 * Where a cropped sticker sits in its frame: the top-left corner, in frame pixels. Saved as JSON
 * beside the sticker render.
 */
public class StickerRenderInfo {
    private int x;
    private int y;

    public StickerRenderInfo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
