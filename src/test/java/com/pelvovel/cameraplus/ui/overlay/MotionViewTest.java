package com.pelvovel.cameraplus.ui.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.moveableprop.Font;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.TextLayer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Selection by touch, the drag/pinch/rotate arithmetic on the selected entity's layer, and which
 * callbacks the overlay fragment gets when entities come and go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionViewTest {
    private static final int W = 1080;
    private static final int H = 1920;
    private static final float EPS = 0.001f;

    private MotionView view;
    private final List<String> log = new ArrayList<>();
    private MotionEntity lastSelected;

    @Before
    public void setUp() {
        view = new MotionView(RuntimeEnvironment.getApplication());
        view.measure(0, 0);
        view.layout(0, 0, W, H);
        view.setMotionViewCallback(new MotionView.MotionViewCallback() {
            @Override public void onEntityAdd(MotionEntity entity) { log.add("add " + name(entity)); }
            @Override public void onEntityDoubleTap(@NonNull MotionEntity entity) { log.add("doubleTap " + name(entity)); }
            @Override public void onEntityRemove(MotionEntity entity) { log.add("remove " + name(entity)); }
            @Override public void onEntitySelected(@Nullable MotionEntity entity) {
                lastSelected = entity;
                log.add("select " + name(entity));
            }
            @Override public void onMoveBegin(@NonNull MotionEntity entity) { log.add("moveBegin"); }
            @Override public void onMove(@NonNull MotionEntity entity) { log.add("move"); }
            @Override public void onMoveEnd(@NonNull MotionEntity entity) { log.add("moveEnd"); }
        });
    }

    private static String name(MotionEntity entity) {
        return entity == null ? "none" : entity instanceof TextEntity ? "text" : "sticker";
    }

    private static TextEntity text() {
        Font font = new Font();
        font.setSize(0.1f);
        font.setTypeface(Typeface.DEFAULT);
        TextLayer layer = new TextLayer();
        layer.setText("Hello");
        layer.setFont(font);
        return new TextEntity(layer, W, H);
    }

    /** A 200x100 sticker with its top-left at (108, 192); the frame is as wide as the view. */
    private static ImageEntity sticker(boolean movable) {
        FrameProperties properties = new Gson().fromJson(
                "{\"width\":" + W + ",\"height\":" + H + "}", FrameProperties.class);
        FrameInfo info = new FrameInfo(3, 1, 1, "", "Sticker", "Campaign", null,
                ContentType.STICKER, movable, 0, "blob");
        Frame frame = new Frame(info, properties, Collections.emptyMap(), null, null, null);
        Layer layer = new Layer();
        layer.setX(0.1f);
        layer.setY(0.1f);
        return new ImageEntity(layer, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), frame, W, H);
    }

    private long touch(int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        return time;
    }

    private void tap(float x, float y, long time) {
        touch(MotionEvent.ACTION_DOWN, x, y, time);
        touch(MotionEvent.ACTION_UP, x, y, time + 50);
    }

    @Test
    public void touchSelectsTopmostMovableEntityTapOutsideClearsAndDoubleTapReportsIt() {
        ImageEntity sticker = sticker(true);
        view.addEntity(sticker);
        TextEntity text = text();
        view.addEntityAndPosition(text);
        // addEntityAndPosition centres the text and selects it.
        assertEquals(W / 2f, text.absoluteCenterX(), 0.5f);
        assertEquals(H / 2f, text.absoluteCenterY(), 0.5f);
        assertEquals(List.of("add sticker", "select text", "add text"), log);
        assertSame(text, lastSelected);

        long t = SystemClock.uptimeMillis();
        tap(208, 242, t);
        assertSame(sticker, lastSelected);

        // Where the text lies over the sticker, the text (drawn on top) is hit.
        text.moveCenterTo(new PointF(208, 242));
        tap(208, 242, t + 1000);
        assertSame(text, lastSelected);
        // A second tap soon after is a double tap on the selected text.
        tap(208, 242, t + 1150);
        assertEquals("doubleTap text", log.get(log.size() - 1));

        // A confirmed single tap on empty space clears the selection.
        tap(900, 1800, t + 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(lastSelected);

        // A sticker the frame marks as fixed cannot be picked.
        view.clearFreeFormText();
        view.clearSticker(true);
        view.addEntity(sticker(false));
        log.clear();
        tap(208, 242, t + 5000);
        assertEquals(List.of(), log);
    }

    @Test
    public void dragMovesSelectedEntityByFractionOfViewAndReportsBeginMoveEnd() {
        TextEntity text = text();
        view.addEntityAndPosition(text);
        float x = text.getLayer().getX();
        float y = text.getLayer().getY();
        log.clear();

        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, W / 2f, H / 2f, t);
        touch(MotionEvent.ACTION_MOVE, W / 2f + 54, H / 2f + 96, t + 20);
        touch(MotionEvent.ACTION_MOVE, W / 2f + 108, H / 2f + 192, t + 40);
        touch(MotionEvent.ACTION_UP, W / 2f + 108, H / 2f + 192, t + 60);

        // 108 px of 1080 and 192 px of 1920 are each a tenth of the view.
        assertEquals(x + 0.1f, text.getLayer().getX(), EPS);
        assertEquals(y + 0.1f, text.getLayer().getY(), EPS);
        assertEquals(List.of("moveBegin", "move", "move", "moveEnd"), log);

        // With movement off the same drag changes nothing.
        view.setMovementEnabled(false);
        touch(MotionEvent.ACTION_DOWN, W / 2f + 108, H / 2f + 192, t + 100);
        touch(MotionEvent.ACTION_MOVE, W / 2f + 300, H / 2f + 300, t + 120);
        touch(MotionEvent.ACTION_UP, W / 2f + 300, H / 2f + 300, t + 140);
        assertEquals(x + 0.1f, text.getLayer().getX(), EPS);
    }

    @Test
    public void gestureMathsOnTheSelectedLayer() {
        TextEntity text = text();
        view.addEntityAndPosition(text);
        Layer layer = text.getLayer();

        // Each axis moves only while the centre stays inside the view: x would leave it here.
        text.moveCenterTo(new PointF(W - 10, H / 2f));
        float x = layer.getX();
        float y = layer.getY();
        view.handleTranslate(new PointF(20, 96));
        assertEquals(x, layer.getX(), EPS);
        assertEquals(y + 0.05f, layer.getY(), EPS);

        // Pinch factors arrive as the change in scale; the rotation runs against the detector's.
        view.handleScale(1.5f);
        assertEquals(1.5f, layer.getScale(), EPS);
        view.handleScale(0.8f);
        assertEquals(1.3f, layer.getScale(), EPS);
        view.handleRotate(30f);
        assertEquals(-30f, layer.getRotationInDegrees(), EPS);

        // Nothing selected: gestures leave the layer alone.
        view.unselectEntity();
        view.handleScale(2f);
        view.handleRotate(10f);
        assertEquals(1.3f, layer.getScale(), EPS);
        assertEquals(-30f, layer.getRotationInDegrees(), EPS);
    }

    @Test
    public void removingEntitiesReportsSelectionAndRemovalOnlyForTheText() {
        ImageEntity sticker = sticker(true);
        view.addEntity(sticker);
        TextEntity text = text();
        view.addEntityAndPosition(text);
        log.clear();

        // The sticker is replaced by the caller: no removal callback, and the text stays.
        view.selectTextEntity();
        view.clearSticker(true);
        assertEquals(List.of("select text"), log);

        // Removing the selected text clears the selection first, then reports the removal.
        view.clearCurrentEntity();
        assertEquals(List.of("select text", "select none", "remove text"), log);
        view.selectTextEntity();
        assertNull(lastSelected);

        TextEntity second = text();
        view.addEntityAndPosition(second);
        view.unselectEntity();
        log.clear();
        view.clearFreeFormText();
        assertEquals(List.of("remove text"), log);
        // Nothing left to clear: no further callbacks.
        view.clearFreeFormText();
        view.clearCurrentEntity();
        assertEquals(List.of("remove text"), log);
    }
}
