/*
 * A scroll listener notes which page is snapped at the moment a drag starts, and
 * findTargetSnapPosition clamps the base helper's target to within one page of it.
 */
package com.pelvovel.goldcamera.framepager;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A PagerSnapHelper that never lands more than one page away from the page a drag started on,
 * even when the finger already pulled the next page past the centre before flinging.
 */
public class SinglePagerSnapHelper extends PagerSnapHelper {

    /**
     * NO_POSITION until the first drag is seen, and then no clamping is done.
     */
    private int startPosition = RecyclerView.NO_POSITION;

    private final RecyclerView.OnScrollListener dragListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                View snapView = layoutManager == null ? null : findSnapView(layoutManager);
                // The snap view at drag start is the page the base helper treats as current, i.e.
                // the one it would settle on.
                startPosition = snapView == null ? RecyclerView.NO_POSITION : layoutManager.getPosition(snapView);
            }
        }
    };

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        if (recyclerView != null) {
            // The listener is added only to a non-null view; on a null attach the base class
            // detaches its own listeners.
            recyclerView.addOnScrollListener(dragListener);
        }
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int target = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        if (target == RecyclerView.NO_POSITION || startPosition == RecyclerView.NO_POSITION) {
            return target;
        }
        // Clamps to [start-1, start+1]: with start 3, a target of 5 becomes 4 and a target of 1
        // becomes 2.
        return Math.max(startPosition - 1, Math.min(startPosition + 1, target));
    }
}
