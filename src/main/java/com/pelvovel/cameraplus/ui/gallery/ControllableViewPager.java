/*
 * Wraps ViewPager so swipe paging can be switched off: while the flag is false, both touch
 * callbacks return false without reaching ViewPager, so the pager neither intercepts gestures
 * meant for its children nor scrolls itself.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class ControllableViewPager extends ViewPager {
    /**
     * Starts true, so the pager acts as a plain ViewPager until setSwipable(false) is called.
     */
    private boolean swipable = true;

    public ControllableViewPager(@NonNull Context context) {
        super(context);
    }

    public ControllableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipable) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipable) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setSwipable(boolean swipable) {
        this.swipable = swipable;
    }
}
