package com.pelvovel.cameraplus.sdk.render.sticker;

import android.graphics.Bitmap;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;

/**
 * Turns a frame's sticker art into a movable sticker: the art is brought to the frame's width, then
 * cut down to its visible pixels, and the cut's offset is kept so the sticker starts where the art
 * put it.
 */
public class StickerRenderer {

    public static StickerRenderResult renderSticker(Bitmap sticker, Frame frame) {
        FrameProperties properties = frame.getFrameProperties();
        // Offsets are in frame pixels, so art drawn at another resolution is scaled to the
        // frame's width first, keeping its proportions.
        Bitmap art = sticker;
        if (properties.getWidth() > 0 && sticker.getWidth() != properties.getWidth()) {
            int height = Math.round((float) sticker.getHeight() * properties.getWidth() / sticker.getWidth());
            art = Bitmap.createScaledBitmap(sticker, properties.getWidth(), height, true);
        }

        int width = art.getWidth();
        int height = art.getHeight();
        int[] row = new int[width];
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            art.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if ((row[x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    bottom = y;
                }
            }
        }

        // Fully transparent art has nothing to cut to; it stays whole at the frame's corner.
        if (right < 0) {
            return new StickerRenderResult(art, new StickerRenderInfo(0, 0));
        }
        Bitmap cropped = Bitmap.createBitmap(art, left, top, right - left + 1, bottom - top + 1);
        return new StickerRenderResult(cropped, new StickerRenderInfo(left, top));
    }
}
