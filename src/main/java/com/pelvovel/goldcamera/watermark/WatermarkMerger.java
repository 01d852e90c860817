package com.pelvovel.goldcamera.watermark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.goldcamera.root.R;

import java.io.IOException;

import timber.log.Timber;

/**
 * Draws the app watermark into the bottom-right corner of a photo or overlay. Callers decide
 * whether the watermark is wanted (AppState.isShowWatermark).
 */
public class WatermarkMerger {

    /** Watermark width and corner margin, as parts of the image's shorter side. */
    private static final float WIDTH_RATIO = 0.25f;
    private static final float MARGIN_RATIO = 0.03f;

    /**
     * Returns a watermarked copy; the given bitmap is left as it is.
     */
    public static Bitmap addWatermark(Bitmap bitmap, Resources resources) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Drawable watermark = ResourcesCompat.getDrawable(resources, R.drawable.watermark, null);

        int shortSide = Math.min(result.getWidth(), result.getHeight());
        int width = Math.round(shortSide * WIDTH_RATIO);
        int height = Math.round(width * (float) watermark.getIntrinsicHeight() / watermark.getIntrinsicWidth());
        int margin = Math.round(shortSide * MARGIN_RATIO);
        int right = result.getWidth() - margin;
        int bottom = result.getHeight() - margin;

        watermark.setBounds(right - width, bottom - height, right, bottom);
        watermark.draw(new Canvas(result));
        return result;
    }

    /**
     * Takes a file path or a file:// URI string. The photo is turned upright first, because the
     * copy is saved without the original's EXIF orientation.
     */
    public static Bitmap addWatermark(String photo, Resources resources) {
        String path = photo.startsWith("file:") ? Uri.parse(photo).getPath() : photo;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        try {
            int degrees = new ExifInterface(path).getRotationDegrees();
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return addWatermark(bitmap, resources);
    }
}
