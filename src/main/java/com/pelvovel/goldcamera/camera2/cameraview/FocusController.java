package com.pelvovel.goldcamera.camera2.cameraview;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.components.DrawingView;

/**
 * Tap to focus: a single tap on the preview sets an autofocus region there and outlines it on
 * the drawing view. After a while both are dropped and continuous autofocus resumes.
 */
public class FocusController {
    private static final long FOCUS_HOLD_MILLIS = 3000L;
    /**
     * Side of the focus square as a share of the shorter side of the visible sensor area.
     */
    static final float REGION_FRACTION = 0.1f;

    private final PreviewController previewController;
    private final DrawingView drawingView;
    private final GestureDetector tapDetector;
    private final Runnable resetFocus = this::resetFocus;

    public FocusController(PreviewController previewController, DrawingView drawingView) {
        this.previewController = previewController;
        this.drawingView = drawingView;
        // The detector drops the tap when a second finger comes down, so pinches never focus.
        this.tapDetector = new GestureDetector(drawingView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        focusAt(e.getX(), e.getY());
                        return true;
                    }
                });
    }

    /**
     * Takes every touch event of the window.
     */
    public void handleTouch(MotionEvent event) {
        tapDetector.onTouchEvent(event);
    }

    private void focusAt(float windowX, float windowY) {
        Rect activeArraySize = previewController.getActiveArraySize();
        if (!previewController.isFocusEnabled() || activeArraySize == null) {
            return;
        }
        int[] origin = new int[2];
        drawingView.getLocationInWindow(origin);
        float x = windowX - origin[0];
        float y = windowY - origin[1];
        int viewWidth = drawingView.getWidth();
        int viewHeight = drawingView.getHeight();
        // Taps outside the preview (e.g. on the bars) do not focus.
        if (x < 0 || y < 0 || x >= viewWidth || y >= viewHeight) {
            return;
        }

        PreviewConfig config = previewController.getPreviewConfig();
        MeteringRectangle region = getMeteringRectangle(x / viewWidth, y / viewHeight,
                config.isFrontFacing(), activeArraySize, config.getZoomRect());
        previewController.updatePreview(new PreviewConfig.Builder(config)
                .setMeteringRectangle(region)
                .build(), result -> {
        });

        // The outline has the same share of the view as the region has of the sensor.
        int half = Math.round(Math.min(viewWidth, viewHeight) * REGION_FRACTION / 2f);
        drawingView.setHaveTouch(true, new Rect(Math.round(x) - half, Math.round(y) - half,
                Math.round(x) + half, Math.round(y) + half));
        drawingView.removeCallbacks(resetFocus);
        drawingView.postDelayed(resetFocus, FOCUS_HOLD_MILLIS);
    }

    private void resetFocus() {
        drawingView.setHaveTouch(false, null);
        PreviewConfig config = previewController.getPreviewConfig();
        if (config.getMeteringRectangle() != null) {
            previewController.updatePreview(new PreviewConfig.Builder(config)
                    .setMeteringRectangle(null)
                    .build(), result -> {
            });
        }
    }

    /**
     * Maps a tap, as a fraction of the portrait preview, to a square region of the sensor's
     * active array. Phones mount the back sensor at 90 degrees and the front one at 270, and the
     * front preview is mirrored, so the preview's y runs along the sensor's x: on the back sensor
     * from its left, on the front one from its right. When zoomed, the tap falls inside the crop
     * region.
     */
    static MeteringRectangle getMeteringRectangle(float viewX, float viewY, boolean frontFacing,
                                                  Rect activeArraySize, Rect zoomRect) {
        Rect visible = zoomRect != null ? zoomRect
                : new Rect(0, 0, activeArraySize.width(), activeArraySize.height());
        float sensorX = frontFacing ? 1f - viewY : viewY;
        float sensorY = 1f - viewX;
        int centerX = visible.left + Math.round(sensorX * visible.width());
        int centerY = visible.top + Math.round(sensorY * visible.height());
        int half = Math.round(Math.min(visible.width(), visible.height()) * REGION_FRACTION / 2f);
        // Kept whole inside the visible area near its edges.
        int left = Math.max(visible.left, Math.min(centerX - half, visible.right - 2 * half));
        int top = Math.max(visible.top, Math.min(centerY - half, visible.bottom - 2 * half));
        return new MeteringRectangle(left, top, 2 * half, 2 * half,
                MeteringRectangle.METERING_WEIGHT_MAX);
    }
}
