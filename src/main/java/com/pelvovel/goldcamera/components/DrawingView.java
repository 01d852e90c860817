/*
 * Its setters store a flag and the shapes to outline, then invalidate the view, and onDraw strokes
 * whatever is set when the next frame is drawn. The rectangles are drawn as given, so callers must
 * pass them in this view's coordinates.
 */
package com.pelvovel.goldcamera.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent overlay on the camera preview that outlines the tap-to-focus area and detected
 * faces, in this view's coordinates.
 */
public class DrawingView extends View {
    private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean haveTouch;
    private Rect touchArea;
    private boolean haveFaces;
    private Rect[] faces;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stroke of 2dp, e.g. 6px at density 3.0.
        float stroke = 2 * getResources().getDisplayMetrics().density;
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(stroke);
        focusPaint.setColor(Color.WHITE);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setStrokeWidth(stroke);
        facePaint.setColor(Color.YELLOW);
    }

    /**
     * Passing false hides the outline even when a rect is still given; the rect is stored as
     * passed, not copied.
     */
    public void setHaveTouch(boolean haveTouch, Rect touchArea) {
        this.haveTouch = haveTouch;
        this.touchArea = touchArea;
        invalidate();
    }

    /**
     * The array is held as passed, so changing it later shows up only at the next redraw.
     */
    public void setHaveFaces(boolean haveFaces, Rect[] faces) {
        this.haveFaces = haveFaces;
        this.faces = faces;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The flag and a non-null rect are both needed, so clearing either one hides the outline.
        if (haveTouch && touchArea != null) {
            canvas.drawRect(touchArea, focusPaint);
        }
        if (haveFaces && faces != null) {
            for (Rect face : faces) {
                canvas.drawRect(face, facePaint);
            }
        }
    }
}
