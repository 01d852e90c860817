package com.pelvovel.cameraplus.sdk.moveableprop.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pelvovel.cameraplus.sdk.moveableprop.Font;
import com.pelvovel.cameraplus.sdk.moveableprop.TextLayer;

/**
 * Free-form text, drawn into its own bitmap at canvas resolution: the font size is a fraction of
 * the canvas width, lines wrap at the canvas width and are aligned as the layer says, on the
 * font's background colour with a margin of a quarter of the text size.
 */
public class TextEntity extends MotionEntity {
    private static final float PADDING = 0.25f;

    public TextEntity(TextLayer layer, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        bitmap = createBitmap();
        updateMatrix();
    }

    private Bitmap createBitmap() {
        TextLayer textLayer = getLayer();
        Font font = textLayer.getFont();
        String text = textLayer.getText() == null ? "" : textLayer.getText();

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font.getTypeface());
        paint.setColor(font.getColor());
        paint.setTextSize(font.getSize() * canvasWidth);

        // The bitmap is as wide as the widest line, so alignment only shows between lines.
        int textWidth = (int) Math.ceil(Math.min(StaticLayout.getDesiredWidth(text, paint), canvasWidth));
        StaticLayout layout = new StaticLayout(text, paint, Math.max(1, textWidth),
                textLayer.getAlignment(), 1.0f, 0.0f, false);
        int padding = Math.round(paint.getTextSize() * PADDING);

        Bitmap result = Bitmap.createBitmap(Math.max(1, textWidth) + 2 * padding,
                layout.getHeight() + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(font.getBackgroundColor());
        canvas.translate(padding, padding);
        layout.draw(canvas);
        return result;
    }

    @Override
    public TextLayer getLayer() {
        return (TextLayer) layer;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean isMovable() {
        return true;
    }

    /**
     * Redraws the text after the layer or its font changed. The text grows and shrinks about its
     * centre; the matrix is left as it is until updateMatrix.
     */
    public void updateEntity() {
        PointF center = absoluteCenter();
        Bitmap old = bitmap;
        bitmap = createBitmap();
        old.recycle();
        moveCenterTo(center);
    }
}
