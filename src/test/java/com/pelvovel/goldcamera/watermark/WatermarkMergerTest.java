/*
 * Checks WatermarkMerger.addWatermark on bitmaps and on JPEG files named by path or URI. The tests
 * run in native graphics mode so that real pixels are drawn. changedArea compares the input and
 * output pixel by pixel and bounds what differs. That box is then held to a watermark a quarter of
 * the shorter side wide and 32 px in from the bottom-right corner. The file test writes an EXIF
 * rotation and expects the result turned upright.
 */
package com.pelvovel.goldcamera.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Where the watermark lands and how big it is, on a photo, an overlay and a photo file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkMergerTest {

    /**
     * Gives each test a fresh directory that is deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void watermarkGoesIntoTheBottomRightCornerOfACopy() {
        // The shorter side is 1080, so the box is 270 px wide and must end by x 1048 and y 1408
        // (1440 - 32).
        Bitmap photo = Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);

        Bitmap marked = WatermarkMerger.addWatermark(photo, resources);

        assertEquals(1080, marked.getWidth());
        assertEquals(1440, marked.getHeight());
        // The point (1000, 1380) lies inside where the mark goes, yet the input stays blue, so the
        // watermark was drawn on a new bitmap.
        assertEquals(Color.BLUE, photo.getPixel(1000, 1380));
        // A quarter of the shorter side wide (270 px), 32 px in from the right and bottom edges.
        Rect drawn = changedArea(photo, marked);
        // A non-empty area shows the watermark drew pixels that differ from the blue background.
        assertFalse(drawn.isEmpty());
        assertTrue(drawn.toString(), drawn.right <= 1048 && drawn.bottom <= 1408);
        // Requiring more than half of 270 px allows for transparent edges in the watermark image
        // while still rejecting a mark drawn much too small.
        assertTrue(drawn.toString(), drawn.left >= 1048 - 270 && drawn.width() > 270 / 2);
    }

    @Test
    public void overlaysStayClearOutsideTheWatermark() {
        // A new bitmap starts fully transparent, so any pixel the watermark touches counts as
        // changed, and the bounds show whether anything landed outside the box.
        Bitmap overlay = Bitmap.createBitmap(1440, 1080, Bitmap.Config.ARGB_8888);

        Rect drawn = changedArea(overlay, WatermarkMerger.addWatermark(overlay, resources));

        // Landscape: the shorter side is the height, so the box is again 270 px wide, 32 px in.
        assertTrue(drawn.toString(), drawn.right <= 1408 && drawn.bottom <= 1048);
        assertTrue(drawn.toString(), drawn.left >= 1408 - 270 && drawn.width() > 270 / 2);
    }

    @Test
    public void photoFilesAreTurnedUprightBeforeMarking() throws Exception {
        // The JPEG is stored 400x300 (landscape) and only its EXIF tag says to rotate it 90
        // degrees.
        File file = folder.newFile("sideways.jpg");
        Bitmap sideways = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        sideways.eraseColor(Color.GREEN);
        // Compressed in memory: native compress straight into a file stream needs java.io opened.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sideways.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg.toByteArray());
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the orientation tag is rewritten; the pixels stay 400 wide, so an upright result
        // must be 300 wide and 400 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Uri.fromFile gives a file URI string while the second call uses a plain path; sameAs
        // then requires both inputs to produce identical pixels.
        Bitmap fromUri = WatermarkMerger.addWatermark(Uri.fromFile(file).toString(), resources);
        Bitmap fromPath = WatermarkMerger.addWatermark(file.getPath(), resources);

        assertEquals(300, fromUri.getWidth());
        assertEquals(400, fromUri.getHeight());
        assertTrue(fromPath.sameAs(fromUri));
    }

    /** Bounds of the pixels that differ between the two bitmaps. */
    private static Rect changedArea(Bitmap before, Bitmap after) {
        // Both bitmaps must be the same size, since the second one is read with the first one's
        // width and height.
        int width = before.getWidth();
        int height = before.getHeight();
        int[] a = new int[width * height];
        int[] b = new int[width * height];
        before.getPixels(a, 0, width, 0, 0, width, height);
        after.getPixels(b, 0, width, 0, 0, width, height);
        Rect area = new Rect();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (a[y * width + x] != b[y * width + x]) {
                    // Each differing pixel joins the area as a 1x1 rect, so right and bottom are
                    // exclusive: a pixel at x 1047 gives right 1048. If no pixels differ, the Rect
                    // stays empty.
                    area.union(x, y, x + 1, y + 1);
                }
            }
        }
        return area;
    }
}
