/*
 * Shows the group headers as text titles, with the selected header drawn bold. update replaces a
 * copied list and rebinds every row, and each holder keeps the item it last bound so a title click
 * can hand it to the listener. Selection is not changed here; the listener's side is expected to
 * post a new list with the flags set.
 */
package com.pelvovel.cameraplus.ui.ribbon;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiThumbnailRibbonHeaderBinding;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailRibbonHeaderAdapter extends RecyclerView.Adapter<ThumbnailRibbonHeaderAdapter.HeaderViewHolder> {

	/**
	 * Replaced with a copy on each update, never changed in place.
	 */
	private List<ThumbnailRibbonHeaderItem> items;
	private Listener<ThumbnailRibbonHeaderItem> listener;

	public ThumbnailRibbonHeaderAdapter(Listener<ThumbnailRibbonHeaderItem> listener) {
		this.listener = listener;
		this.items = new ArrayList<>();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(@NonNull HeaderViewHolder holder, int position) {
		holder.bind(items.get(position));
	}

	@NonNull
	@Override
	public HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		ComLivUiThumbnailRibbonHeaderBinding binding = ComLivUiThumbnailRibbonHeaderBinding.inflate(inflater, parent, false);
		return new HeaderViewHolder(binding);
	}


	public void update(List<ThumbnailRibbonHeaderItem> items) {
		this.items = new ArrayList<>(items);
		notifyDataSetChanged();
	}

	class HeaderViewHolder extends RecyclerView.ViewHolder {

		private ThumbnailRibbonHeaderItem item;
		private ComLivUiThumbnailRibbonHeaderBinding binding;
		/**
		 * Base typeface captured once from the layout, so the style applied in bind is always
		 * relative to it: after BOLD, a rebind as NORMAL returns to the original rather than
		 * staying bold.
		 */
		private Typeface typeface;

		HeaderViewHolder(ComLivUiThumbnailRibbonHeaderBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
			binding.titleTextView.setOnClickListener(this::onTitleClicked);
			typeface = binding.titleTextView.getTypeface();
		}

		private void onTitleClicked(View v) {
			// The listener may be null; then clicks do nothing.
			if (listener != null) {
				listener.onUpdate(item);
			}
		}

		void bind(ThumbnailRibbonHeaderItem item) {
			this.item = item;
			binding.titleTextView.setText(item.getTitle());
			// The bold style is the only visual sign of selection, and it is set on every bind so
			// recycled rows do not keep an old style.
			if (item.isSelected()) {
				binding.titleTextView.setTypeface(typeface, Typeface.BOLD);
			} else {
				binding.titleTextView.setTypeface(typeface, Typeface.NORMAL);
			}
		}
	}
}
