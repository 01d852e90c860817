package com.pelvovel.cameraplus.ui.views.seekbar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar shown upright by its VerticalSeekBarWrapper, which turns it with View rotation so touch
 * input follows the turn. At 270 degrees (the default) the maximum is at the top.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    private int rotationAngle = 270;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 90 or 270; the wrapper lays the bar out again for the new angle.
     */
    public void setRotationAngle(int angle) {
        rotationAngle = angle;
        if (getParent() instanceof VerticalSeekBarWrapper) {
            ((VerticalSeekBarWrapper) getParent()).relayoutChildSeekBar();
        }
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    /**
     * Only the wrapper knows how to turn the bar, so outside one it stays horizontal.
     */
    public boolean isUsingViewRotation() {
        return getParent() instanceof VerticalSeekBarWrapper;
    }
}
