package com.pelvovel.cameraplus.sdk.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers shared by the SDK and the app.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * JPEG at full quality, the format photos are saved in.
     */
    public static byte[] getByteDataFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio, so its height may end up
     * below or above the given one (callers centre or clip it). The input is not recycled.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        int newHeight = Math.round((float) width * bitmap.getHeight() / bitmap.getWidth());
        if (bitmap.getWidth() == width && bitmap.getHeight() == newHeight) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, newHeight, true);
    }
}
