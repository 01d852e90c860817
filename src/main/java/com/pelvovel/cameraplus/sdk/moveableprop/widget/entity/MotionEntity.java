package com.pelvovel.cameraplus.sdk.moveableprop.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.moveableprop.Layer;

/**
 * A bitmap placed on a canvas by its Layer. The matrix maps the bitmap's own pixels onto the
 * canvas: scaled by baseScale, put with its top-left at the layer's x and y (fractions of the
 * canvas), then scaled and turned about its centre by the layer's scale and rotation.
 */
public abstract class MotionEntity {
    protected final Layer layer;
    protected final int canvasWidth;
    protected final int canvasHeight;
    protected final Matrix matrix = new Matrix();
    /**
     * Bitmap pixels to canvas pixels before the layer's own scale.
     */
    protected float baseScale = 1f;
    protected Bitmap bitmap;
    private boolean selected;

    protected MotionEntity(Layer layer, int canvasWidth, int canvasHeight) {
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public abstract boolean isMovable();

    public Layer getLayer() {
        return layer;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Rebuilds the matrix from the layer. Callers may post further transforms onto getMatrix()
     * afterwards; nothing else here resets it.
     */
    public void updateMatrix() {
        float width = bitmap.getWidth() * baseScale;
        float height = bitmap.getHeight() * baseScale;
        float left = layer.getX() * canvasWidth;
        float top = layer.getY() * canvasHeight;
        float centerX = left + width / 2;
        float centerY = top + height / 2;
        matrix.setScale(baseScale, baseScale);
        matrix.postTranslate(left, top);
        matrix.postScale(layer.getScale(), layer.getScale(), centerX, centerY);
        matrix.postRotate(layer.getRotationInDegrees(), centerX, centerY);
    }

    public float absoluteCenterX() {
        return layer.getX() * canvasWidth + bitmap.getWidth() * baseScale / 2;
    }

    public float absoluteCenterY() {
        return layer.getY() * canvasHeight + bitmap.getHeight() * baseScale / 2;
    }

    public PointF absoluteCenter() {
        return new PointF(absoluteCenterX(), absoluteCenterY());
    }

    public void moveCenterTo(PointF center) {
        layer.setX((center.x - bitmap.getWidth() * baseScale / 2) / canvasWidth);
        layer.setY((center.y - bitmap.getHeight() * baseScale / 2) / canvasHeight);
    }

    /**
     * Hit test against the item as drawn, turned and scaled.
     */
    public boolean pointInLayerRect(PointF point) {
        updateMatrix();
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] local = {point.x, point.y};
        inverse.mapPoints(local);
        return local[0] >= 0 && local[0] <= bitmap.getWidth()
                && local[1] >= 0 && local[1] <= bitmap.getHeight();
    }

    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * paint may be null for a plain draw; a view draws the selected item a second time with a
     * translucent paint. The selected item gets an outline while it can be moved.
     */
    public void draw(Canvas canvas, @Nullable Paint paint, boolean movementEnabled) {
        updateMatrix();
        canvas.drawBitmap(bitmap, matrix, paint);
        if (selected && movementEnabled) {
            float[] corners = {
                    0, 0, bitmap.getWidth(), 0,
                    bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight(),
                    0, bitmap.getHeight(), 0, 0};
            matrix.mapPoints(corners);
            Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
            outline.setStyle(Paint.Style.STROKE);
            outline.setColor(Color.WHITE);
            outline.setStrokeWidth(Math.max(2f, canvasWidth / 360f));
            canvas.drawLines(corners, outline);
        }
    }

    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
