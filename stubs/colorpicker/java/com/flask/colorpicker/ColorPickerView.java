// Stand-in for QuadFlask colorpicker's ColorPickerView (com.flask.colorpicker), a library that
// can't be had: a hue/saturation wheel the user touches to pick a colour. The AlphaSlider and
// LightnessSlider of the same layout are found by type when the view is attached (no layout
// attributes are needed) and set the colour's alpha and lightness.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.flask.colorpicker.slider.AlphaSlider;
import com.flask.colorpicker.slider.LightnessSlider;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<View> sliders = new ArrayList<>();

    private float hue;
    private float saturation;
    private float lightness = 1f;
    private int alpha = 0xff;

    public ColorPickerView(Context context, AttributeSet attrs) {
        // The attributes reach only View; the library's view also reads its own layout attributes,
        // such as wheel type, density and initial colour, and none of them is read here.
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * With updateSliders the linked sliders move to the colour's alpha and lightness at once.
     */
    public void setInitialColor(int color, boolean updateSliders) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        lightness = hsv[2];
        alpha = Color.alpha(color);
        invalidate();
        if (updateSliders) {
            refreshSliders();
        }
    }

    public int getSelectedColor() {
        return colorWith(lightness, alpha);
    }

    /**
     * The picked hue and saturation with the given lightness and alpha, for the sliders' bars.
     */
    public int colorWith(float lightness, int alpha) {
        return Color.HSVToColor(alpha, new float[]{hue, saturation, lightness});
    }

    public float getLightness() {
        return lightness;
    }

    public void setLightness(float lightness) {
        this.lightness = lightness;
        invalidate();
        refreshSliders();
    }

    public int getColorAlpha() {
        return alpha;
    }

    public void setColorAlpha(int alpha) {
        this.alpha = alpha;
        invalidate();
        refreshSliders();
    }

    private void refreshSliders() {
        for (View slider : sliders) {
            slider.invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sliders.clear();
        if (getParent() instanceof ViewGroup) {
            linkSliders((ViewGroup) getParent());
        }
    }

    private void linkSliders(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AlphaSlider) {
                ((AlphaSlider) child).setColorPicker(this);
                sliders.add(child);
            } else if (child instanceof LightnessSlider) {
                ((LightnessSlider) child).setColorPicker(this);
                sliders.add(child);
            } else if (child instanceof ViewGroup) {
                linkSliders((ViewGroup) child);
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float cx = width / 2f;
        float cy = height / 2f;
        huePaint.setShader(new SweepGradient(cx, cy, new int[]{Color.RED, Color.YELLOW, Color.GREEN,
                Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
        saturationPaint.setShader(new RadialGradient(cx, cy, Math.max(1f, radius()),
                Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - markerPaint.getStrokeWidth() * 3;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = radius();
        if (radius <= 0) {
            return;
        }
        // The wheel is one smooth hue sweep under a white-to-clear radial fade, where the
        // library's view draws it from many small circles laid out by its wheel renderer and
        // density.
        canvas.drawCircle(cx, cy, radius, huePaint);
        canvas.drawCircle(cx, cy, radius, saturationPaint);
        // Lower lightness darkens the whole wheel.
        shadePaint.setColor(Color.argb(Math.round((1 - lightness) * 255), 0, 0, 0));
        canvas.drawCircle(cx, cy, radius, shadePaint);
        double angle = Math.toRadians(hue);
        float markerX = cx + (float) (Math.cos(angle) * saturation * radius);
        float markerY = cy + (float) (Math.sin(angle) * saturation * radius);
        markerPaint.setColor(lightness > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(markerX, markerY, markerPaint.getStrokeWidth() * 2, markerPaint);
    }

    /**
     * The angle around the centre is the hue (clockwise from red, as the wheel is drawn), the
     * distance from it the saturation.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                float degrees = (float) Math.toDegrees(Math.atan2(dy, dx));
                hue = degrees < 0 ? degrees + 360 : degrees;
                saturation = Math.min(1f, (float) Math.hypot(dx, dy) / Math.max(1f, radius()));
                invalidate();
                refreshSliders();
                // Touches only move the marker and redraw the linked sliders; the library's view
                // also tells its colour-changed and colour-selected listeners, and no listener is
                // called here.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
