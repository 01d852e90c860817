package com.pelvovel.cameraplus.ui.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that zooms by pinch and double tap and pans while zoomed. The scale type set on it
 * (FIT_CENTER or CENTER_CROP; others count as FIT_CENTER) gives the fit at zoom 1, and the image
 * is always drawn through a matrix built from that fit, the zoom and the point shown at the view's
 * centre.
 */
public class ZoomImageView extends AppCompatImageView {

    // No field initialisers: ImageView's constructor may call setScaleType and setImageDrawable
    // before they would run.
    private ScaleType baseScaleType;
    private Matrix drawMatrix;
    private float minZoom;
    private float maxZoom;
    private float zoom;
    /** The image point at the view's centre, as fractions of the image size. */
    private float centerX;
    private float centerY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (baseScaleType == null) {
            baseScaleType = ScaleType.FIT_CENTER;
        }
        drawMatrix = new Matrix();
        minZoom = 1f;
        maxZoom = 3f;
        zoom = 1f;
        centerX = 0.5f;
        centerY = 0.5f;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new TapAndPanListener());
        super.setScaleType(ScaleType.MATRIX);
        applyMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.MATRIX) {
            baseScaleType = scaleType;
        }
        super.setScaleType(ScaleType.MATRIX);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
        setZoom(zoom, centerX, centerY);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        setZoom(zoom, centerX, centerY);
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * Zooms on the image's centre; setZoom(1) shows the plain fit again.
     */
    public void setZoom(float scale) {
        setZoom(scale, 0.5f, 0.5f);
    }

    /**
     * focusX and focusY are fractions of the image (as getZoomedRect gives them) to bring to the
     * view's centre, as far as the image edges allow.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        zoom = Math.max(minZoom, Math.min(maxZoom, scale));
        centerX = focusX;
        centerY = focusY;
        applyMatrix();
    }

    /**
     * The part of the image on screen, as fractions of the image size: (0, 0, 1, 1) when all of it
     * shows.
     */
    public RectF getZoomedRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        RectF shown = new RectF(0f, 0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(shown);
        return new RectF(
                clamp01(-shown.left / shown.width()),
                clamp01(-shown.top / shown.height()),
                clamp01((getWidth() - shown.left) / shown.width()),
                clamp01((getHeight() - shown.top) / shown.height()));
    }

    /**
     * True while the image reaches past that edge, so a pager around it leaves the drag to the
     * pan.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF shown = shownRect();
        if (shown == null) {
            return false;
        }
        return direction < 0 ? shown.left < -0.5f : shown.right > getWidth() + 0.5f;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        RectF shown = shownRect();
        if (shown == null) {
            return false;
        }
        return direction < 0 ? shown.top < -0.5f : shown.bottom > getHeight() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // A pinch must not page the parent away; single-finger drags are left to
        // canScrollHorizontally.
        if (event.getPointerCount() > 1) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    /**
     * Builds the matrix from fit, zoom and centre. An image smaller than the view is centred on
     * that axis; a larger one is kept covering the view, and the centre is moved to what shows.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawMatrix == null || drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float fitX = viewWidth / imageWidth;
        float fitY = viewHeight / imageHeight;
        float fit = baseScaleType == ScaleType.CENTER_CROP ? Math.max(fitX, fitY) : Math.min(fitX, fitY);
        float scale = fit * zoom;
        float shownWidth = imageWidth * scale;
        float shownHeight = imageHeight * scale;

        float dx = placeAxis(viewWidth, shownWidth, centerX);
        float dy = placeAxis(viewHeight, shownHeight, centerY);
        centerX = (viewWidth / 2f - dx) / shownWidth;
        centerY = (viewHeight / 2f - dy) / shownHeight;

        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);
        invalidate();
    }

    private static float placeAxis(int viewSize, float shownSize, float center) {
        if (shownSize <= viewSize) {
            return (viewSize - shownSize) / 2f;
        }
        float offset = viewSize / 2f - center * shownSize;
        return Math.max(viewSize - shownSize, Math.min(0f, offset));
    }

    @Nullable
    private RectF shownRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0) {
            return null;
        }
        RectF shown = new RectF(0f, 0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(shown);
        return shown;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Zooms to newZoom while keeping the image point under (x, y), in view pixels, in place.
     */
    private void zoomAround(float newZoom, float x, float y) {
        RectF shown = shownRect();
        if (shown == null) {
            return;
        }
        float pointX = (x - shown.left) / shown.width();
        float pointY = (y - shown.top) / shown.height();
        float clamped = Math.max(minZoom, Math.min(maxZoom, newZoom));
        float ratio = clamped / zoom;
        float newWidth = shown.width() * ratio;
        float newHeight = shown.height() * ratio;
        float newLeft = x - pointX * newWidth;
        float newTop = y - pointY * newHeight;
        setZoom(clamped,
                (getWidth() / 2f - newLeft) / newWidth,
                (getHeight() / 2f - newTop) / newHeight);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class TapAndPanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            RectF shown = shownRect();
            if (shown != null) {
                setZoom(zoom,
                        centerX + distanceX / shown.width(),
                        centerY + distanceY / shown.height());
            }
            return true;
        }

        /**
         * Toggles between the plain fit and the largest zoom, on the tapped point.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomAround(zoom > 1f ? 1f : maxZoom, e.getX(), e.getY());
            return true;
        }

        // Taps still reach a click listener set on the view.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }
    }
}
