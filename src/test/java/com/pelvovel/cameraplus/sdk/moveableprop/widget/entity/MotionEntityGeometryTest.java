/*
 * Robolectric tests, with native graphics so drawing makes real pixels, of how ImageEntity and
 * TextEntity turn a Layer into canvas positions. A layer's x, y and translations are fractions of
 * the canvas, while sticker sizes are frame pixels scaled by the canvas-to-frame ratio. Changes
 * made through the layer with postTranslate, postScale and postRotate show up in the entity's
 * centre, hit test and matrix.
 */
package com.pelvovel.cameraplus.sdk.moveableprop.widget.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.google.gson.Gson;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.moveableprop.Font;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.TextLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/**
 * Where stickers and free-form text land as their layer is moved, pinched and turned, and that
 * the same layer lands in the same place on canvases of other sizes (screen versus saved photo).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionEntityGeometryTest {
    /**
     * Tolerance for float positions; the expected values are whole pixels.
     */
    private static final float EPS = 0.01f;

    /**
     * Frame of the given pixel size, parsed by Gson from JSON; only the movable flag varies
     * between callers, and the other FrameInfo values are fixed and unchecked.
     */
    static Frame stickerFrame(int width, int height, boolean movable) {
        FrameProperties properties = new Gson().fromJson(
                "{\"width\":" + width + ",\"height\":" + height + "}", FrameProperties.class);
        FrameInfo info = new FrameInfo(7, 1, 1, "", "Sticker", "Campaign", null,
                ContentType.STICKER, movable, 0, "blob");
        return new Frame(info, properties, Collections.emptyMap(), null, null, null);
    }

    private static Bitmap solid(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /**
     * Maps a point in the sticker bitmap's pixels to canvas pixels through the entity's matrix.
     */
    private static float[] mapped(MotionEntity entity, float x, float y) {
        float[] point = {x, y};
        entity.getMatrix().mapPoints(point);
        return point;
    }

    @Test
    public void stickerIsPlacedInFramePixelsScaledToTheCanvas() {
        Layer layer = new Layer();
        layer.setX(0.25f);
        layer.setY(0.5f);
        // Frame 100x200 on a 200x400 canvas: the 10x20 sticker is drawn 20x40 at (50, 200).
        ImageEntity entity = new ImageEntity(layer, solid(10, 20), stickerFrame(100, 200, true), 200, 400);

        // The centre is the top-left (0.25 × 200, 0.5 × 400) = (50, 200) plus half the drawn 20x40
        // size.
        assertEquals(60, entity.absoluteCenterX(), EPS);
        assertEquals(220, entity.absoluteCenterY(), EPS);
        float[] bottomRight = mapped(entity, 10, 20);
        assertEquals(70, bottomRight[0], EPS);
        assertEquals(240, bottomRight[1], EPS);

        Bitmap canvasBitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        entity.draw(new Canvas(canvasBitmap), null, false);
        // Pixels one inside opposite corners are red, and pixels one past the right and bottom
        // edges stay transparent.
        assertEquals(Color.RED, canvasBitmap.getPixel(51, 201));
        assertEquals(Color.RED, canvasBitmap.getPixel(69, 239));
        assertEquals(0, canvasBitmap.getPixel(71, 220));
        assertEquals(0, canvasBitmap.getPixel(60, 241));
    }

    @Test
    public void moveScaleAndRotateFollowTheLayer() {
        Layer layer = new Layer();
        ImageEntity entity = new ImageEntity(layer, solid(20, 40), stickerFrame(100, 100, true), 100, 100);
        PointF center = entity.absoluteCenter();
        // A default layer puts the top-left at the origin, so the centre is half the 20 px width
        // in.
        assertEquals(10, center.x, EPS);

        // A drag of a tenth of the view moves the centre by a tenth of the view.
        layer.postTranslate(0.3f, 0.2f);
        // Translations are canvas fractions: 0.3 × 100 + 10 = 40 and 0.2 × 100 + 20 = 40.
        assertEquals(40, entity.absoluteCenterX(), EPS);
        assertEquals(40, entity.absoluteCenterY(), EPS);

        // The half-width is 10: 15 px right of the centre is off the sticker until it is
        // doubled or turned on its side; scaling and turning keep the centre.
        PointF right15 = new PointF(55, 40);
        assertFalse(entity.pointInLayerRect(right15));
        // postScale adds to the scale: going from 1 to 2 makes the half-width 20, which reaches x
        // = 55.
        layer.postScale(1f);
        assertTrue(entity.pointInLayerRect(right15));
        assertEquals(40, entity.absoluteCenterX(), EPS);
        // Back at scale 1, a quarter turn lays the 20 px half-height horizontally, so 15 px right
        // is inside, while 15 px below now meets the 10 px half-width.
        layer.postScale(-1f);
        layer.postRotate(90);
        assertTrue(entity.pointInLayerRect(right15));
        assertFalse(entity.pointInLayerRect(new PointF(40, 55)));

        // Clockwise: the top-left corner, 10 left and 20 up of the centre, ends 20 right, 10 up.
        entity.updateMatrix();
        // Relative to the centre (40, 40) the corner is (-10, -20); turning it clockwise in screen
        // coordinates gives (20, -10), landing at (60, 30).
        float[] topLeft = mapped(entity, 0, 0);
        assertEquals(60, topLeft[0], EPS);
        assertEquals(30, topLeft[1], EPS);
    }

    @Test
    public void pinchingStaysWithinBounds() {
        Layer layer = new Layer();
        // Scale is clamped to 0.1..10: 1 - 5 stops at 0.1, and 0.1 + 50 stops at 10.
        layer.postScale(-5f);
        assertEquals(0.1f, layer.getScale(), EPS);
        layer.postScale(50f);
        assertEquals(10f, layer.getScale(), EPS);
    }

    @Test
    public void movabilityComesFromTheFrame() {
        // isMovable follows the boolean given to FrameInfo.
        assertTrue(new ImageEntity(new Layer(), solid(2, 2), stickerFrame(10, 10, true), 10, 10).isMovable());
        assertFalse(new ImageEntity(new Layer(), solid(2, 2), stickerFrame(10, 10, false), 10, 10).isMovable());
    }

    private static TextLayer textLayer(String text) {
        Font font = new Font();
        font.setColor(Color.WHITE);
        font.setBackgroundColor(Color.TRANSPARENT);
        // Font size is a fraction of the canvas, so the text bitmap scales with the canvas.
        font.setSize(0.1f);
        font.setTypeface(Typeface.DEFAULT);
        TextLayer layer = new TextLayer();
        layer.setText(text);
        layer.setFont(font);
        return layer;
    }

    @Test
    public void textGrowsAboutItsCentre() {
        TextLayer layer = textLayer("Hi");
        TextEntity entity = new TextEntity(layer, 500, 800);
        entity.moveCenterTo(new PointF(250, 200));
        int narrow = entity.getBitmap().getWidth();

        layer.setText("Hello there");
        // updateEntity redraws the bitmap for the new text, and the wider bitmap is placed so its
        // centre stays at (250, 200).
        entity.updateEntity();

        assertTrue(entity.getBitmap().getWidth() > narrow);
        assertEquals(250, entity.absoluteCenterX(), EPS);
        assertEquals(200, entity.absoluteCenterY(), EPS);
    }

    @Test
    public void textKeepsItsPlaceAndProportionsOnALargerCanvas() {
        TextLayer layer = textLayer("Hello");
        layer.setRotationInDegrees(30);
        TextEntity onScreen = new TextEntity(layer, 540, 720);
        onScreen.moveCenterTo(new PointF(270, 180));

        // The second entity shares the layer that onScreen moved, so the position and 30° turn
        // carry over; on a canvas twice the size the centre (270, 180) doubles to (540, 360).
        TextEntity inPhoto = new TextEntity(layer, 1080, 1440);

        // Within a few pixels: padding and glyph widths round separately at each size.
        assertEquals(540, inPhoto.absoluteCenterX(), 3f);
        assertEquals(360, inPhoto.absoluteCenterY(), 3f);
        // The text bitmap's width doubles as well, within rounding.
        assertEquals(2f * onScreen.getBitmap().getWidth(), inPhoto.getBitmap().getWidth(), 5f);
    }
}
