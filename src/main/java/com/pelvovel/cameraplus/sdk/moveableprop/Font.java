package com.pelvovel.cameraplus.sdk.moveableprop;

import android.graphics.Typeface;

/**
 * How a text layer is drawn. The size is a fraction of the canvas width, so the same text keeps
 * its proportions on the screen and in a saved photo.
 */
public class Font {
    // The size slider's range, as fractions of the canvas width.
    private static final float MIN_SIZE = 0.03f;
    private static final float MAX_SIZE = 0.3f;

    private int color;
    private int backgroundColor;
    private String name;
    private float size;
    private Typeface typeface;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Maps the size slider's progress, in percent (0..100), onto the size range.
     */
    public void adjustSize(int seekBarProgress) {
        float fraction = Math.max(0, Math.min(100, seekBarProgress)) / 100f;
        size = MIN_SIZE + (MAX_SIZE - MIN_SIZE) * fraction;
    }
}
