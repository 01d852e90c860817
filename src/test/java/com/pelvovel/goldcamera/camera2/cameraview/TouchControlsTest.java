package com.pelvovel.goldcamera.camera2.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.FrameLayout;

import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.FlashState;
import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.components.DrawingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Pinch to zoom and tap to focus on a preview controller whose camera reports a 4000x3000 active
 * array and 4x digital zoom. With the camera off, updatePreview only stores the config, which is
 * what is read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchControlsTest {
    private static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4000, 3000);

    private Activity activity;
    private PreviewController controller;
    private DrawingView drawingView;

    /** Camera facts a running photo preview would give. */
    private static class OpenCameraPreviewController extends PreviewController {
        OpenCameraPreviewController(Activity activity, PreviewConfig config, AutoFitSurfaceView view) {
            super(activity, config, view, null, null);
        }

        @Override
        public Rect getActiveArraySize() {
            return ACTIVE_ARRAY;
        }

        @Override
        public float getMaxZoom() {
            return 4f;
        }

        @Override
        public boolean isFocusEnabled() {
            return true;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        AutoFitSurfaceView surfaceView = new AutoFitSurfaceView(activity);
        drawingView = new DrawingView(activity);
        root.addView(surfaceView, new FrameLayout.LayoutParams(300, 400));
        root.addView(drawingView, new FrameLayout.LayoutParams(300, 400));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        PreviewConfig config = new PreviewConfig.Builder(false, new Size(1080, 1440),
                new Size(1920, 1080), Surface.ROTATION_0, 30, FlashState.AUTO, 6_000_000).build();
        controller = new OpenCameraPreviewController(activity, config, surfaceView);
    }

    private static MotionEvent twoFingers(int action, float spacing) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 150 + (i == 0 ? -spacing / 2 : spacing / 2);
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static void tap(FocusController focus, float x, float y) {
        long now = SystemClock.uptimeMillis();
        focus.handleTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        focus.handleTouch(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void pinchZoomsTheCropRegionWithinBounds() {
        ZoomController zoom = new ZoomController(controller);
        // One finger, or the second finger landing, changes nothing.
        assertNull(zoom.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0)));
        assertNull(zoom.handleTouch(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100)));

        // Fingers twice as far apart: 2x, the centred half of the array.
        assertEquals(new Rect(1000, 750, 3000, 2250), zoom.handleTouch(twoFingers(MotionEvent.ACTION_MOVE, 200)));
        // Much further apart: capped at the camera's 4x.
        assertEquals(new Rect(1500, 1125, 2500, 1875), zoom.handleTouch(twoFingers(MotionEvent.ACTION_MOVE, 2000)));
        assertNull(zoom.handleTouch(twoFingers(MotionEvent.ACTION_MOVE, 4000)));
        // Pinching in goes back, but never below the full array (1x).
        assertEquals(ACTIVE_ARRAY, zoom.handleTouch(twoFingers(MotionEvent.ACTION_MOVE, 10)));
        assertNull(zoom.handleTouch(twoFingers(MotionEvent.ACTION_MOVE, 1)));

        // Reset (on a lens switch) drops a crop the preview holds.
        controller.updatePreview(new PreviewConfig.Builder(controller.getPreviewConfig())
                .setZoomRect(new Rect(1000, 750, 3000, 2250)).build(), r -> { });
        zoom.resetZoomLevel();
        assertNull(controller.getPreviewConfig().getZoomRect());
    }

    @Test
    public void tapFocusesWhereItLandsThenLetsGo() {
        int[] origin = new int[2];
        drawingView.getLocationInWindow(origin);
        assertEquals(300, drawingView.getWidth());
        FocusController focus = new FocusController(controller, drawingView);

        // A tap at 1/4 across, 3/4 down the portrait preview: the back sensor is turned 90
        // degrees, so that is 3/4 along the array's x and 3/4 along its y. The square is 10% of
        // the array's short side.
        tap(focus, origin[0] + 75, origin[1] + 300);
        MeteringRectangle region = controller.getPreviewConfig().getMeteringRectangle();
        assertNotNull(region);
        assertEquals(new Rect(2850, 2100, 3150, 2400), region.getRect());

        // After the hold time the preview returns to continuous focus.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(controller.getPreviewConfig().getMeteringRectangle());

        // Front camera: the mirrored preview runs the other way along the array's x.
        controller.updatePreview(new PreviewConfig.Builder(controller.getPreviewConfig())
                .setFrontFacing(true).build(), r -> { });
        tap(focus, origin[0] + 75, origin[1] + 300);
        assertEquals(new Rect(850, 2100, 1150, 2400),
                controller.getPreviewConfig().getMeteringRectangle().getRect());

        // Zoomed in, the tap lands inside the crop; near the corner the square stays inside it.
        controller.updatePreview(new PreviewConfig.Builder(controller.getPreviewConfig())
                .setFrontFacing(false).setZoomRect(new Rect(1000, 750, 3000, 2250)).build(), r -> { });
        tap(focus, origin[0], origin[1]);
        assertEquals(new Rect(1000, 2100, 1150, 2250),
                controller.getPreviewConfig().getMeteringRectangle().getRect());

        // Outside the preview nothing changes.
        controller.updatePreview(new PreviewConfig.Builder(controller.getPreviewConfig())
                .setMeteringRectangle(null).build(), r -> { });
        tap(focus, origin[0] + 10, origin[1] + 450);
        assertNull(controller.getPreviewConfig().getMeteringRectangle());
    }
}
