// Part of the stand-in for QuadFlask colorpicker's sliders (com.flask.colorpicker.slider): a
// horizontal bar whose position sets one component of the linked ColorPickerView's colour.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;

abstract class ColorSlider extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected ColorPickerView colorPicker;

    ColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setColorPicker(ColorPickerView colorPicker) {
        this.colorPicker = colorPicker;
        invalidate();
    }

    /** The component's value, 0 at the left end to 1 at the right. */
    abstract float value();

    abstract void setValue(float value);

    abstract int colorAt(float value);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colorPicker == null || getWidth() == 0) {
            return;
        }
        float inset = handlePaint.getStrokeWidth() * 2;
        barPaint.setShader(new LinearGradient(inset, 0, getWidth() - inset, 0,
                colorAt(0), colorAt(1), Shader.TileMode.CLAMP));
        canvas.drawRect(inset, getHeight() / 4f, getWidth() - inset, getHeight() * 3 / 4f, barPaint);
        float x = inset + value() * (getWidth() - 2 * inset);
        handlePaint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, getHeight() / 2f, getHeight() / 4f, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (colorPicker == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float inset = handlePaint.getStrokeWidth() * 2;
                float value = (event.getX() - inset) / Math.max(1f, getWidth() - 2 * inset);
                setValue(Math.max(0f, Math.min(1f, value)));
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
