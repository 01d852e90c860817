/*
 * Hosts one seek bar as its first child. When that child reports it uses view rotation, the bar is
 * measured with width and height swapped, then rotated and translated into place. onMeasure
 * reports the child's rotated size plus padding. onSizeChanged takes the vertical path
 * (measureVerticalChild, then layoutRotatedChild) or the horizontal one (layoutHorizontalChild,
 * which centers the bar). If the first child is not a VerticalSeekBar, or there is no child,
 * FrameLayout's default behaviour remains, because getChildSeekBar returns null and every step
 * checks for it.
 */
package com.pelvovel.cameraplus.ui.views.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.core.view.ViewCompat;

/**
 * Custom view group to show the vertical seek bars.
 */
public class VerticalSeekBarWrapper extends FrameLayout {

    public VerticalSeekBarWrapper(Context context) {
        this(context, null);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the child's unrotated length to the wrapper's inner height, rotates it about its top
     * edge and shifts it back so it is horizontally centered. Example for 90 degrees LTR: w=100
     * with no padding and a child measured height of 40 give xMargin (100-40)/2=30. Rotating
     * clockwise about (0,0) puts the bar at x in [-40,0], and translating by 40+30 moves it to
     * [30,70].
     */
    private void layoutRotatedChild(int w, int h) {
        VerticalSeekBar child = getChildSeekBar();
        if (child != null) {
            boolean ltr = (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR);

            int rotation = child.getRotationAngle();
            int childMeasuredWidth = child.getMeasuredWidth();
            int childMeasuredHeight = child.getMeasuredHeight();

            int paddingX = getPaddingLeft() + getPaddingRight();
            int paddingY = getPaddingTop() + getPaddingBottom();
            int availableSpaceX = Math.max(0, w - paddingX);
            int actualMarginX = availableSpaceX - childMeasuredHeight;
            float xMargin = 0.5f * actualMarginX;

            ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
            childLayoutParams.width = Math.max(0, h - paddingY);
            childLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            child.setLayoutParams(childLayoutParams);
            // In RTL the pivot sits at the child's far end, which is why the RTL translations
            // below differ from the LTR ones.
            child.setPivotX(ltr ? 0 : Math.max(0, h - paddingY));
            child.setPivotY(0f);

            // The child is rotated around its pivot, then shifted back into the wrapper's bounds
            switch (rotation) {
                case 0:
                    break;
                case 90:
                    child.setRotation(90);
                    if (ltr) {
                        child.setTranslationX(childMeasuredHeight + xMargin);
                        child.setTranslationY(0);
                    } else {
                        child.setTranslationX(-xMargin);
                        child.setTranslationY(childMeasuredWidth);
                    }
                    break;
                case 180:
                    break;
                // For 270 LTR the bar turns counter-clockwise about the pivot and lands above it,
                // at y in [-width,0]. Translating by the measured width brings it back to
                // [0,width], and xMargin centers it horizontally.
                case 270:
                    child.setRotation(270);
                    if (ltr) {
                        child.setTranslationX(xMargin);
                        child.setTranslationY(childMeasuredWidth);
                    } else {
                        child.setTranslationX(-childMeasuredHeight - xMargin);
                        child.setTranslationY(0);
                    }
                    break;
            }
        }
    }

    /**
     * First measures with both specs UNSPECIFIED to get the bar's natural width, which sets the
     * left margin that centers it. The later AT_MOST measure caps the bar at the inner width.
     * Example: an inner width of 100 and a natural width of 60 give leftMargin 20.
     */
    private void layoutHorizontalChild(int w, int h, int oldw, int oldh) {
        SeekBar child = getChildSeekBar();
        if (child != null) {
            int paddingX = getPaddingLeft() + getPaddingRight();
            int paddingY = getPaddingTop() + getPaddingBottom();

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.width = LayoutParams.WRAP_CONTENT;
            lp.height = Math.max(0, h - paddingY);
            child.setLayoutParams(lp);
            child.measure(0, 0);

            int measuredWidth = child.getMeasuredWidth();
            int availableSpaceX = Math.max(0, w - paddingX);

            int measuredWidthSpec = MeasureSpec.makeMeasureSpec(availableSpaceX, MeasureSpec.AT_MOST);
            int measuredHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, h - paddingY), MeasureSpec.EXACTLY);
            child.measure(measuredWidthSpec, measuredHeightSpec);

            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin = (Math.max(0, w - paddingX) - measuredWidth) / 2;
            child.setLayoutParams(lp);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Swaps the axes before measuring: the inner height becomes an exact width, and the inner
     * width becomes an upper bound for the height, matching the bar's length once rotated.
     */
    private void measureVerticalChild(int w, int h, int oldw, int oldh) {
        SeekBar child = getChildSeekBar();
        if (child != null) {
            int paddingX = getPaddingLeft() + getPaddingRight();
            int paddingY = getPaddingTop() + getPaddingBottom();

            int availableSpaceY = Math.max(0, h - paddingY);
            int availableSpaceX = Math.max(0, w - paddingX);

            int measuredWidthSpec = MeasureSpec.makeMeasureSpec(availableSpaceY, MeasureSpec.EXACTLY);
            int measuredHeightSpec = MeasureSpec.makeMeasureSpec(availableSpaceX, MeasureSpec.AT_MOST);
            child.measure(measuredWidthSpec, measuredHeightSpec);
        }
        // Must run after the measure, because the rotation offsets read the child's fresh measured
        // size.
        layoutRotatedChild(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private boolean isChildVertical() {
        boolean isVertical = false;
        VerticalSeekBar verticalLayoutSeekBar = getChildSeekBar();
        if (verticalLayoutSeekBar != null) {
            isVertical = verticalLayoutSeekBar.isUsingViewRotation();
        }
        return isVertical;
    }

    /**
     * Only the first child counts, and only when it is a VerticalSeekBar; otherwise this returns
     * null.
     */
    private VerticalSeekBar getChildSeekBar() {
        VerticalSeekBar seekBar = null;
        View v = getChildCount() > 0 ? getChildAt(0) : null;
        if (v instanceof VerticalSeekBar) {
            seekBar = (VerticalSeekBar) v;
        }
        return seekBar;
    }

    /**
     * Reapplies the rotation layout at the current size without remeasuring the child.
     */
    void relayoutChildSeekBar() {
        layoutRotatedChild(getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        SeekBar childSeekBar = getChildSeekBar();

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // With an exact width or no usable child, FrameLayout's own measuring is enough.
        if (childSeekBar == null || modeWidth == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        int shortWidth = Math.max(0, width - paddingX);
        int shortHeight = Math.max(0, height - paddingY);

        int childModeHeight = modeHeight;
        int childHeight = shortHeight;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(shortWidth, modeWidth);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, childModeHeight);

        int measuredWidth;
        int measuredHeight;
        // A rotated bar is measured with the specs swapped. Its measured width and height are then
        // swapped back, so the wrapper's size follows the on-screen shape.
        if (isChildVertical()) {
            childSeekBar.measure(childHeightSpec, childWidthSpec);
            measuredWidth = childSeekBar.getMeasuredHeight();
            measuredHeight = childSeekBar.getMeasuredWidth();
        } else {
            childSeekBar.measure(childWidthSpec, childHeightSpec);
            measuredWidth = childSeekBar.getMeasuredWidth();
            measuredHeight = childSeekBar.getMeasuredHeight();
        }

        measuredWidth += paddingX;
        measuredHeight += paddingY;

        // Padding is added first, so resolveSizeAndState clamps the total to an AT_MOST limit or
        // replaces it with an EXACTLY size.
        measuredWidth = resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
        measuredHeight = resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The child's rotation flag decides the path, and both paths end by calling FrameLayout's
        // onSizeChanged.
        if (isChildVertical()) {
            measureVerticalChild(w, h, oldw, oldh);
        } else {
            layoutHorizontalChild(w, h, oldw, oldh);
        }
    }
}
