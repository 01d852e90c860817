/*
 * Shows one row of thumbnails: the adapter holds a copied list of ThumbnailRibbonItem, and each
 * ItemViewHolder shows one item's thumbnail image plus a dot when that item is selected. Each
 * holder keeps its bound item in a LiveData and follows that item's thumbnail file, so a file that
 * arrives after binding still shows up. Clicks go through the holder, which moves the selected
 * flag, rebinds every row and then passes the item to the listener. selectedItem is shared by all
 * holders, because they are inner classes of the adapter.
 */
package com.pelvovel.cameraplus.ui.ribbon;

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
import com.pelvovel.cameraplus.ui.databinding.ComLivUiThumbnailRibbonItemBinding;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailRibbonAdapter extends RecyclerView.Adapter<ThumbnailRibbonAdapter.ItemViewHolder> {
	/**
	 * Always a private copy made in update, so later changes to the caller's list do not change
	 * what is shown.
	 */
	private List<ThumbnailRibbonItem> items;
	/**
	 * Last item seen as selected, either by bind or by a click; a click clears its flag before
	 * marking the new item.
	 */
	private ThumbnailRibbonItem selectedItem;
	private Listener<ThumbnailRibbonItem> listener;
	/**
	 * Owner for every holder's thumbnail observer; the observers stop delivering once this owner
	 * stops.
	 */
	private LifecycleOwner lifecycleOwner;

	ThumbnailRibbonAdapter(Listener<ThumbnailRibbonItem> listener, LifecycleOwner lifecycleOwner) {
		this.listener = listener;
		this.lifecycleOwner = lifecycleOwner;
		this.items = new ArrayList<>();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
		holder.bind(items.get(position));
	}

	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		ComLivUiThumbnailRibbonItemBinding binding = ComLivUiThumbnailRibbonItemBinding.inflate(inflater, parent, false);
		return new ItemViewHolder(binding);
	}

	public void update(List<ThumbnailRibbonItem> items) {
		// Each update rebinds every row, because no per-item change tracking is done.
		this.items = new ArrayList<>(items);
		notifyDataSetChanged();
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {
		private ComLivUiThumbnailRibbonItemBinding binding;
		private MutableLiveData<ThumbnailRibbonItem> itemLiveData;

		/**
		 * One observer is attached per holder, here in the constructor, not in bind; rebinding
		 * only changes itemLiveData, and switchMap then drops the old item's file source.
		 */
		private ItemViewHolder(ComLivUiThumbnailRibbonItemBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
			itemLiveData = new MutableLiveData<>();
			binding.thumbnailImageView.setOnClickListener(this::onThumbnailClicked);
			// Follow the thumbnail file of whichever item is currently bound to this holder
			Transformations.switchMap(itemLiveData, ThumbnailRibbonItem::getThumbnailFileLiveData).observe(lifecycleOwner, file -> {
				// A null file means no thumbnail yet, so the spinner shows and any earlier Glide
				// image is cleared; without the clear, a recycled holder would keep the previous
				// item's picture.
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

		private void onThumbnailClicked(View v) {
			// Null only if the holder was never bound.
			ThumbnailRibbonItem item = itemLiveData.getValue();
			if (item == null) {
				return;
			}

			if (selectedItem != null) {
				selectedItem.setSelected(false);
			}
			item.setSelected(true);
			selectedItem = item;
			// A full rebind moves the dot: bind hides it on the old row and shows it on the new
			// one.
			notifyDataSetChanged();

			if (listener != null) {
				listener.onUpdate(item);
			}

		}

		/**
		 * Besides showing the dot, records the selected item so a later click can clear its flag.
		 */
		public void bind(ThumbnailRibbonItem item) {
			itemLiveData.setValue(item);
			if (item.isSelected()) {
				selectedItem = item;
				binding.dotImageView.setVisibility(View.VISIBLE);
			} else {
				binding.dotImageView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
