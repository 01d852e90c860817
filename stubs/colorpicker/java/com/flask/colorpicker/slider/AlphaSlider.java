// Stand-in for QuadFlask colorpicker's AlphaSlider (com.flask.colorpicker.slider): sets how
// opaque the picked colour is, from transparent at the left to opaque at the right.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.util.AttributeSet;

public class AlphaSlider extends ColorSlider {
    public AlphaSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    float value() {
        return colorPicker.getColorAlpha() / 255f;
    }

    @Override
    void setValue(float value) {
        colorPicker.setColorAlpha(Math.round(value * 255));
    }

    @Override
    int colorAt(float value) {
        return colorPicker.colorWith(colorPicker.getLightness(), Math.round(value * 255));
    }
}
