/*
 * Pairs the bitmap that StickerRenderer returns, either the art cut to its visible pixels or the
 * whole transparent art, with that cut's top-left offset in frame pixels.
 */
package com.pelvovel.cameraplus.sdk.render.sticker;

import android.graphics.Bitmap;

public class StickerRenderResult {
    private final Bitmap resultBitmap;
    private final StickerRenderInfo renderInfo;

    public StickerRenderResult(Bitmap resultBitmap, StickerRenderInfo renderInfo) {
        this.resultBitmap = resultBitmap;
        this.renderInfo = renderInfo;
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    public StickerRenderInfo getRenderInfo() {
        return renderInfo;
    }
}
