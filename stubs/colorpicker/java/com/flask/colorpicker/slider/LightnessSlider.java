// Stand-in for QuadFlask colorpicker's LightnessSlider (com.flask.colorpicker.slider): sets how
// light the picked colour is, from black at the left to the full colour at the right.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.util.AttributeSet;

public class LightnessSlider extends ColorSlider {
    public LightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    float value() {
        return colorPicker.getLightness();
    }

    @Override
    void setValue(float value) {
        colorPicker.setLightness(value);
    }

    @Override
    int colorAt(float value) {
        return colorPicker.colorWith(value, 0xff);
    }
}
