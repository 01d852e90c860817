package com.pelvovel.cameraplus.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A 2000x1000 image in a 1000x1000 view: the fit at zoom 1, the zoom limits, the part of the image
 * on screen, and when the view keeps a horizontal drag from its pager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZoomImageViewTest {
    private static final float EPS = 0.001f;

    private ZoomImageView view;

    @Before
    public void setUp() {
        view = new ZoomImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        view.measure(0, 0);
        view.layout(0, 0, 1000, 1000);
    }

    private static void assertRect(float left, float top, float right, float bottom, RectF rect) {
        assertEquals(left, rect.left, EPS);
        assertEquals(top, rect.top, EPS);
        assertEquals(right, rect.right, EPS);
        assertEquals(bottom, rect.bottom, EPS);
    }

    @Test
    public void zoomStaysWithinLimitsAndShowsTheMatchingPartOfTheImage() {
        // FIT_CENTER at zoom 1 shows all of the image and leaves nothing to pan.
        assertRect(0f, 0f, 1f, 1f, view.getZoomedRect());
        assertFalse(view.canScrollHorizontally(1));
        assertFalse(view.canScrollHorizontally(-1));

        // At 2x the image is 2000 px wide: the middle half shows, and it can pan both ways.
        view.setZoom(2f);
        assertEquals(2f, view.getCurrentZoom(), EPS);
        assertRect(0.25f, 0f, 0.75f, 1f, view.getZoomedRect());
        assertTrue(view.canScrollHorizontally(1));
        assertTrue(view.canScrollHorizontally(-1));

        // A focus past the right edge is held at the edge, and the pager may take a drag that way.
        view.setZoom(2f, 0.9f, 0.5f);
        assertRect(0.5f, 0f, 1f, 1f, view.getZoomedRect());
        assertFalse(view.canScrollHorizontally(1));
        assertTrue(view.canScrollHorizontally(-1));

        // The default limits are 1 and 3; callers move them, and the zoom follows.
        view.setZoom(5f);
        assertEquals(3f, view.getCurrentZoom(), EPS);
        view.setMaxZoom(1f);
        assertEquals(1f, view.getCurrentZoom(), EPS);
        view.setMinZoom(0.75f);
        view.setZoom(0.5f);
        assertEquals(0.75f, view.getCurrentZoom(), EPS);
        assertRect(0f, 0f, 1f, 1f, view.getZoomedRect());
    }

    @Test
    public void centerCropFitsTheShortSideAndDragPansTheZoomedImage() {
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        assertRect(0.25f, 0f, 0.75f, 1f, view.getZoomedRect());

        // Dragging 200 px left moves 200 of the 2000 image pixels on: a tenth of the image.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0);
        MotionEvent move = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 500, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 500, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(move);
        view.dispatchTouchEvent(up);
        assertRect(0.35f, 0f, 0.85f, 1f, view.getZoomedRect());

        // setZoom(1) goes back to the centred fit.
        view.setZoom(1f);
        assertRect(0.25f, 0f, 0.75f, 1f, view.getZoomedRect());
    }
}
