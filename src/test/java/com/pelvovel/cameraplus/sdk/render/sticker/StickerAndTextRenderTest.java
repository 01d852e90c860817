/*
 * Robolectric tests, with native graphics, of StickerRenderer, FrameRenderer and the bitmap
 * TextEntity draws. StickerRenderer trims a sticker's art to its non-transparent pixels and
 * reports, in frame pixels, where the trimmed part sat; a Layer built from that info puts the
 * trimmed bitmap back in the same place on a canvas of another size. FrameRenderer does this in
 * the background for a frame with background and sticker files, saves the output, and answers a
 * later identical request from its cache. The text tests read pixels to check size, margin,
 * colours and line alignment.
 */
package com.pelvovel.cameraplus.sdk.render.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;

import com.google.gson.Gson;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.moveableprop.Font;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.TextLayer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the sticker render and the free-form text render produce: their size, and where their
 * pixels end up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerAndTextRenderTest {

    /**
     * Frame with no background or sticker file, for renders that take the art directly.
     */
    private static Frame frame(int width, int height) {
        return frame(width, height, null, null);
    }

    /**
     * Frame of the given pixel size; the two files become the frame's image and sticker when
     * given.
     */
    private static Frame frame(int width, int height, File image, File sticker) {
        FrameProperties properties = new Gson().fromJson(
                "{\"width\":" + width + ",\"height\":" + height + "}", FrameProperties.class);
        FrameInfo info = new FrameInfo(7, 1, 1, "", "Sticker", "Campaign", null,
                ContentType.STICKER, true, 0, "blob");
        return new Frame(info, properties, Collections.emptyMap(), image, sticker, null);
    }

    /**
     * Writes the bitmap as PNG into the app cache, replacing any earlier file of that name, for
     * frames that load art from disk.
     */
    private static File png(Bitmap bitmap, String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Transparent art with one opaque blue rectangle. */
    private static Bitmap art(int width, int height, int left, int top, int right, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // Everything outside the rectangle keeps the fully transparent pixels of a new ARGB_8888
        // bitmap.
        new Canvas(bitmap).drawRect(left, top, right, bottom, paint);
        return bitmap;
    }

    @Test
    public void stickerIsCutToItsVisiblePixelsAndPutBackWhereTheArtHadIt() {
        Frame frame = frame(100, 200);
        // The rectangle spans 30..60 by 40..100, so the trim is 30x60 at (30, 40).
        StickerRenderResult result = StickerRenderer.renderSticker(art(100, 200, 30, 40, 60, 100), frame);

        assertEquals(30, result.getResultBitmap().getWidth());
        assertEquals(60, result.getResultBitmap().getHeight());
        assertEquals(30, result.getRenderInfo().getX());
        assertEquals(40, result.getRenderInfo().getY());

        // Shown on a canvas twice the frame's size, the sticker covers the art's rectangle there.
        Layer layer = new Layer(frame.getFrameProperties(), result.getRenderInfo());
        Bitmap canvasBitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        new ImageEntity(layer, result.getResultBitmap(), frame, 200, 400)
                .draw(new Canvas(canvasBitmap), null, false);
        // Points just inside opposite corners are blue; points just left of, right of and below
        // the covered area stay transparent.
        assertEquals(Color.BLUE, canvasBitmap.getPixel(61, 81));
        assertEquals(Color.BLUE, canvasBitmap.getPixel(118, 198));
        assertEquals(0, canvasBitmap.getPixel(58, 120));
        assertEquals(0, canvasBitmap.getPixel(121, 120));
        assertEquals(0, canvasBitmap.getPixel(90, 201));
    }

    @Test
    public void frameRenderSavesTheCutStickerAndItsPlacementForReuse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Real caches on the Robolectric app's storage, so results are written to disk and read
        // back.
        CacheRepository cache = new CacheRepository(app);
        FrameRenderer renderer = new FrameRenderer(new FrameCacheRepository(app, cache),
                new ThumbnailCacheRepository(app, cache), new StickerCacheRepository(app, cache));
        Bitmap background = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.GREEN);
        // Green 100x200 background and the same sticker art as the first test, both written as
        // files.
        Frame frame = frame(100, 200, png(background, "bi.png"), png(art(100, 200, 30, 40, 60, 100), "sticker.png"));

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<FrameRenderResult> rendered = new AtomicReference<>();
        // add renders in the background and calls back with the result; the latch waits up to 20
        // seconds for it.
        renderer.add(new FrameRenderTask(frame, ScreenOrientation.PORTRAIT, true, false, result -> {
            rendered.set(result);
            done.countDown();
        }));
        assertTrue(done.await(20, TimeUnit.SECONDS));

        FrameRenderResult result = rendered.get();
        assertTrue(result.isSuccess());
        // The filter file holds the background at the frame's width, green at its centre.
        Bitmap filter = BitmapFactory.decodeFile(result.getFilterPath());
        assertEquals(100, filter.getWidth());
        assertEquals(Color.GREEN, filter.getPixel(50, 100));
        // The sticker file holds the trimmed 30x60 bitmap, not the full art.
        Bitmap sticker = BitmapFactory.decodeFile(result.getStickerPath());
        assertEquals(30, sticker.getWidth());
        assertEquals(60, sticker.getHeight());
        assertEquals(30, result.getStickerRenderInfo().getX());

        // The next request for the frame is answered from disk, placement included.
        FrameRenderResult cached = renderer.getCache(
                new FrameRenderTask(frame, ScreenOrientation.PORTRAIT, true, false, null));
        assertNotNull(cached);
        assertEquals(result.getStickerPath(), cached.getStickerPath());
        assertEquals(40, cached.getStickerRenderInfo().getY());
    }

    @Test
    public void stickerArtAtAnotherResolutionIsMeasuredInFramePixels() {
        // Art at half the frame's resolution: its rectangle 15..30 by 20..50 becomes 30..60 by
        // 40..100 in frame pixels, so trim and offset match the first test.
        StickerRenderResult result = StickerRenderer.renderSticker(art(50, 100, 15, 20, 30, 50), frame(100, 200));

        // Scaling blends the edges, so the cut may grow by a pixel.
        assertEquals(30, result.getRenderInfo().getX(), 1);
        assertEquals(40, result.getRenderInfo().getY(), 1);
        assertEquals(30, result.getResultBitmap().getWidth(), 2);
        assertEquals(60, result.getResultBitmap().getHeight(), 2);
    }

    @Test
    public void emptyArtStaysWhole() {
        // Fully transparent art has nothing to trim to, so the whole 100x200 bitmap is kept at
        // offset 0.
        StickerRenderResult result = StickerRenderer.renderSticker(
                Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888), frame(100, 200));

        assertEquals(100, result.getResultBitmap().getWidth());
        assertEquals(0, result.getRenderInfo().getX());
    }

    /**
     * White text on a black background, so the ink scan can tell them apart by the red channel.
     */
    private static TextLayer textLayer(String text, Layout.Alignment alignment) {
        Font font = new Font();
        font.setColor(Color.WHITE);
        font.setBackgroundColor(Color.BLACK);
        font.setSize(0.1f);
        font.setTypeface(Typeface.DEFAULT);
        TextLayer layer = new TextLayer();
        layer.setText(text);
        layer.setFont(font);
        layer.setAlignment(alignment);
        return layer;
    }

    /** Leftmost and rightmost column holding text colour in the given rows. */
    private static int[] inkColumns(Bitmap bitmap, int fromRow, int toRow) {
        // Starts past both ends, so rows with no ink return {width, -1}.
        int left = bitmap.getWidth();
        int right = -1;
        for (int y = fromRow; y < toRow; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Red above 128 counts as ink: white text passes, the black background does not.
                if (Color.red(bitmap.getPixel(x, y)) > 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return new int[]{left, right};
    }

    @Test
    public void textIsDrawnInTheFontsSizeColourAndBackground() {
        // Size 0.1 of a 400 px canvas is 40 px text with a 10 px margin.
        Bitmap bitmap = new TextEntity(textLayer("Hello", Layout.Alignment.ALIGN_CENTER), 400, 600).getBitmap();

        // 40 px of text plus two 10 px margins gives at least 60 px of height; the upper bound
        // leaves slack.
        assertTrue(bitmap.getHeight() >= 60 && bitmap.getHeight() <= 80);
        assertTrue(bitmap.getWidth() > 60 && bitmap.getWidth() < 400);
        // The background colour fills the margin too, so a corner pixel is black.
        assertEquals(Color.BLACK, bitmap.getPixel(2, 2));
        int[] ink = inkColumns(bitmap, 0, bitmap.getHeight());
        // All ink stays inside the 10 px margin on both sides.
        assertTrue(ink[0] >= 10 && ink[1] <= bitmap.getWidth() - 10);
    }

    @Test
    public void shortLinesFollowTheAlignment() {
        // The long first line sets the bitmap width, and the single W on the second line shows
        // where a short line goes.
        String text = "WWWWWW\nW";
        Bitmap left = new TextEntity(textLayer(text, Layout.Alignment.ALIGN_NORMAL), 400, 600).getBitmap();
        Bitmap right = new TextEntity(textLayer(text, Layout.Alignment.ALIGN_OPPOSITE), 400, 600).getBitmap();
        Bitmap center = new TextEntity(textLayer(text, Layout.Alignment.ALIGN_CENTER), 400, 600).getBitmap();
        // Rows from just below the middle down to above the bottom margin cover only the second
        // line.
        int secondLineTop = left.getHeight() / 2 + 2;
        int secondLineBottom = left.getHeight() - 12;

        // The left bitmap's width serves for all three, since the text and font are the same and
        // only the alignment differs.
        int width = left.getWidth();
        int[] l = inkColumns(left, secondLineTop, secondLineBottom);
        int[] r = inkColumns(right, secondLineTop, secondLineBottom);
        int[] c = inkColumns(center, secondLineTop, secondLineBottom);
        // Left alignment keeps the W in the left third, opposite alignment puts it in the right
        // third, and centring puts it in the middle third.
        assertTrue(l[1] < width / 3);
        assertTrue(r[0] > 2 * width / 3);
        assertTrue(c[0] > width / 3 && c[1] < 2 * width / 3);
    }
}
