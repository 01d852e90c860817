package com.pelvovel.goldcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Rational;
import android.view.SurfaceView;

/**
 * SurfaceView that keeps the aspect ratio of the camera output. It fills the space it is given
 * and overflows it along one side rather than letterboxing, so the parent crops the preview
 * around its centre.
 */
public class AutoFitSurfaceView extends SurfaceView {
    private Rational aspectRatio;

    public AutoFitSurfaceView(Context context) {
        super(context);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Width to height of the preview as shown, e.g. 1080:1920 for a rotated 1920x1080 output.
     */
    public void setAspectRatio(Rational aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio == null) {
            setMeasuredDimension(width, height);
            return;
        }
        float ratio = aspectRatio.floatValue();
        // E.g. 1080x1440 given and 9:16 wanted gives 1080x1920.
        if (width < height * ratio) {
            setMeasuredDimension(Math.round(height * ratio), height);
        } else {
            setMeasuredDimension(width, Math.round(width / ratio));
        }
    }
}
