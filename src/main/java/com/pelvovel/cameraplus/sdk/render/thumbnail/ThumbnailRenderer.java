package com.pelvovel.cameraplus.sdk.render.thumbnail;

import android.graphics.Bitmap;

public class ThumbnailRenderer {

    /**
     * Only bitmaps within 150x200 get scaled up. Larger ones come back unchanged. For example,
     * 75x100 (ratio 0.75) becomes 150x200, and 50x100 (ratio 0.5) becomes 100x200.
     */
    public static Bitmap renderThumbnail(Bitmap bitmap) {
        // scale images that fit within 150x200 to fill that box, keeping the aspect ratio
        if (bitmap.getWidth() <= 150 && bitmap.getHeight() <= 200) {
            float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            if ((float) 150 / (float) 200 > ratio) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((float) 200 * ratio), 200, true);
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, 150, (int) ((float) 150 / ratio), true);
            }
        }
        return bitmap;
    }
}
