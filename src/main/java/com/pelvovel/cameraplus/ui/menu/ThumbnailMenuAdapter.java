/*
 * Shows thumbnail menu entries in a RecyclerView with two row kinds: group headers that show a
 * title and an icon, and items that show a thumbnail once its file is available. The list is
 * replaced as a whole through update, and getItemViewType picks the holder kind for each entry
 * from isHeader. Item holders observe each entry's thumbnail file LiveData with the supplied
 * lifecycle owner and pass taps to the listener. Header holders load their icon with Glide on
 * every bind.
 */
package com.pelvovel.cameraplus.ui.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiThumbnailMenuHeaderBinding;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiThumbnailMenuItemBinding;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailMenuAdapter extends RecyclerView.Adapter<ThumbnailMenuAdapter.BaseViewHolder> {
    /**
     * Lifecycle used by every item holder's thumbnail observer, so observation stops when this
     * owner is destroyed.
     */
    private LifecycleOwner lifecycleOwner;
    private List<ThumbnailMenuItem> items;
    /**
     * Receives the tapped non-header item; it may be null, and then taps are ignored.
     */
    private Listener<ThumbnailMenuItem> listener;

    public ThumbnailMenuAdapter(Listener<ThumbnailMenuItem> listener, LifecycleOwner lifecycleOwner) {
        this.listener = listener;
        this.lifecycleOwner = lifecycleOwner;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header entries map to TYPE_HEADER (0) and all others to TYPE_ITEM (1), which
        // onCreateViewHolder uses to choose the layout.
        return items.get(position).isHeader() ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;
        if (viewType == TYPE_HEADER) {
            ComLivUiThumbnailMenuHeaderBinding binding = ComLivUiThumbnailMenuHeaderBinding
                    .inflate(
                            LayoutInflater.from(parent.getContext()),
                            parent,
                            false
                    );
            viewHolder = new HeaderViewHolder(binding);
        } else {
            ComLivUiThumbnailMenuItemBinding binding = ComLivUiThumbnailMenuItemBinding
                    .inflate(
                            LayoutInflater.from(parent.getContext()),
                            parent,
                            false
                    );
            viewHolder = new ItemViewHolder(binding);
        }
        return viewHolder;
    }

    /**
     * Copies the given list so later changes by the caller do not reach the adapter, then rebinds
     * every row because no diff is computed.
     */
    public void update(List<ThumbnailMenuItem> items) {
        this.items = new ArrayList<>(items);
        this.notifyDataSetChanged();
    }

    private static final int TYPE_HEADER = 0x0;
    private static final int TYPE_ITEM = 0x1;

    /**
     * Common base so onBindViewHolder can call bind without knowing the row kind.
     */
    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        private BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        abstract void bind(ThumbnailMenuItem item);
    }

    private class HeaderViewHolder extends BaseViewHolder {
        private ComLivUiThumbnailMenuHeaderBinding binding;

        private HeaderViewHolder(ComLivUiThumbnailMenuHeaderBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        void bind(ThumbnailMenuItem item) {
            binding.titleTextView.setText(item.getTitle());
            // Without an icon URL, the first header gets the "around me" icon and the others the partner icon
            (item.getIconUrl() != null ? Glide.with(binding.iconImageView).load(item.getIconUrl()) :
                    (
                            getAdapterPosition() == 0 ? Glide.with(binding.iconImageView).load(R.drawable.com_pelvovel_ui_ic_around_me_default) : Glide.with(binding.iconImageView).load(R.drawable.com_pelvovel_ui_ic_partner_default)
                    )
            ).into(binding.iconImageView);
        }
    }

    private class ItemViewHolder extends BaseViewHolder {
        /**
         * Holds the item currently bound to this holder; bind replaces it when the holder is
         * recycled for another position.
         */
        private MutableLiveData<ThumbnailMenuItem> liveItem = new MutableLiveData<>();

        private ItemViewHolder(ComLivUiThumbnailMenuItemBinding binding) {
            super(binding.getRoot());
            binding.thumbnailImageView.setOnClickListener(this::onThumbnailClick);
            // switchMap follows the thumbnail LiveData of whichever item is current, so a recycled
            // holder stops showing updates from its previous item. A null file shows the spinner
            // and clears any earlier image; a non-null file hides the spinner and loads that file.
            Transformations.switchMap(liveItem, ThumbnailMenuItem::getThumbnailFileLiveData)
                    .observe(lifecycleOwner, file -> {
                        if (file == null) {
                            binding.spinner.setVisibility(View.VISIBLE);
                            Glide.with(binding.thumbnailImageView).clear(binding.thumbnailImageView);
                        } else {
                            binding.spinner.setVisibility(View.GONE);
                            Glide.with(binding.thumbnailImageView)
                                    .load(file)
                                    .into(binding.thumbnailImageView);
                        }
                    });
        }

        /**
         * Reads the item at tap time instead of capturing it, so the listener gets the item bound
         * at that moment.
         */
        private void onThumbnailClick(View v) {
            ThumbnailMenuItem item = liveItem.getValue();
            if (item != null && listener != null) {
                listener.onUpdate(item);
            }
        }

        @Override
        public void bind(ThumbnailMenuItem item) {
            // setValue must run on the main thread, which holds for calls from onBindViewHolder.
            liveItem.setValue(item);
        }
    }
}
