package com.pelvovel.goldcamera.camera2.cameraview;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;

/**
 * Turns a two-finger pinch into a digital zoom crop region (SCALER_CROP_REGION), between 1x and
 * the camera's maximum digital zoom.
 */
public class ZoomController {
    private final PreviewController previewController;
    private float zoomLevel = 1f;
    /**
     * Distance between the first two fingers at the last event; 0 while no pinch is tracked.
     */
    private float fingerSpacing;

    public ZoomController(PreviewController previewController) {
        this.previewController = previewController;
    }

    /**
     * @return the new crop region when this event changed the zoom, otherwise null
     */
    public Rect handleTouch(MotionEvent event) {
        Rect activeArraySize = previewController.getActiveArraySize();
        if (activeArraySize == null || event.getPointerCount() < 2) {
            fingerSpacing = 0;
            return null;
        }

        float spacing = (float) Math.hypot(event.getX(0) - event.getX(1),
                event.getY(0) - event.getY(1));
        Rect cropRegion = null;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (fingerSpacing > 0) {
                    float level = Math.max(1f, Math.min(previewController.getMaxZoom(),
                            zoomLevel * spacing / fingerSpacing));
                    if (level != zoomLevel) {
                        zoomLevel = level;
                        cropRegion = getCropRegion(activeArraySize, zoomLevel);
                    }
                }
                fingerSpacing = spacing;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                fingerSpacing = spacing;
                break;
            default:
                // A finger lifted: the next move starts a new pinch from the fingers left.
                fingerSpacing = 0;
                break;
        }
        return cropRegion;
    }

    /**
     * Back to 1x, and the preview's crop is dropped, so that a zoom made for one lens is not
     * carried over to the other.
     */
    public void resetZoomLevel() {
        zoomLevel = 1f;
        fingerSpacing = 0;
        PreviewConfig config = previewController.getPreviewConfig();
        if (config.getZoomRect() != null) {
            previewController.updatePreview(new PreviewConfig.Builder(config).setZoomRect(null).build(),
                    result -> {
                    });
        }
    }

    /**
     * Centred crop of the active array for the zoom level, in active array coordinates (origin at
     * its top-left). E.g. 4000x3000 at 2x gives (1000, 750, 3000, 2250).
     */
    static Rect getCropRegion(Rect activeArraySize, float zoomLevel) {
        int width = Math.round(activeArraySize.width() / zoomLevel);
        int height = Math.round(activeArraySize.height() / zoomLevel);
        int left = (activeArraySize.width() - width) / 2;
        int top = (activeArraySize.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
