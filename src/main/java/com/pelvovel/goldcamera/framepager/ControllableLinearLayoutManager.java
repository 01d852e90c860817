/*
 * Lets callers turn off scrolling on both axes while leaving the layout itself untouched.
 */
package com.pelvovel.goldcamera.framepager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A LinearLayoutManager whose scrolling can be switched off, e.g. while a sticker is being moved.
 */
public class ControllableLinearLayoutManager extends LinearLayoutManager {

    private boolean scrollable = true;

    public ControllableLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Returning false makes the RecyclerView ignore drags; when scrolling is on, the base
        // class still allows only the axis of its orientation.
        return scrollable && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollable && super.canScrollVertically();
    }
}
