package com.pelvovel.cameraplus.ui.gallery;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * PagerAdapter that works with view holders, like a RecyclerView adapter: pages that leave the
 * pager go to a pool and are bound again for the next page instead of being inflated anew.
 */
public abstract class RecyclePagerAdapter<VH extends RecyclePagerAdapter.ViewHolder> extends PagerAdapter {

    private final Deque<VH> pool = new ArrayDeque<>();
    private final SparseArray<VH> boundHolders = new SparseArray<>();

    @NonNull
    public abstract VH onCreateViewHolder(@NonNull ViewGroup container);

    public abstract void onBindViewHolder(@NonNull VH holder, int position);

    /**
     * Called when a page leaves the pager, before its holder goes back to the pool.
     */
    public void onRecycleViewHolder(@NonNull VH holder) {
    }

    /**
     * The holder bound to the page at this position, or null when that page is not in the pager.
     */
    @Nullable
    public VH getViewHolder(int position) {
        return boundHolders.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        VH holder = pool.poll();
        if (holder == null) {
            holder = onCreateViewHolder(container);
        }
        onBindViewHolder(holder, position);
        container.addView(holder.itemView);
        boundHolders.put(position, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        VH holder = (VH) object;
        container.removeView(holder.itemView);
        // notifyDataSetChanged destroys pages by their old positions, which a new page may hold by
        // now.
        if (boundHolders.get(position) == holder) {
            boundHolders.remove(position);
        }
        onRecycleViewHolder(holder);
        pool.push(holder);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((ViewHolder) object).itemView == view;
    }

    /**
     * Every page counts as changed, so notifyDataSetChanged rebinds the pages already shown.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(@NonNull View itemView) {
            this.itemView = itemView;
        }
    }
}
