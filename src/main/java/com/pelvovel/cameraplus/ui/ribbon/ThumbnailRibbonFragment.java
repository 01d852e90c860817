/*
 * Hosts the filter ribbon, with a horizontal list of group headers above a horizontal list of
 * thumbnails, both fed by a ThumbnailRibbonViewModel shared across the activity. Header clicks go
 * to selectHeader and thumbnail clicks go to select, and each click also reports an SDK event.
 * Each list the view model posts replaces the adapter's contents and scrolls the first selected
 * entry to the start edge. All observers use the view lifecycle, so they only run while binding is
 * set.
 */
package com.pelvovel.cameraplus.ui.ribbon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelvovel.cameraplus.ui.CameraPlusUI;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentThumbnailRibbonBinding;
import com.pelvovel.cameraplus.ui.event.filter.FilterCategorySeenEvent;
import com.pelvovel.cameraplus.ui.event.filter.FilterSelectedEvent;

import java.util.List;

public class ThumbnailRibbonFragment extends Fragment {
	public static final String SCREEN_NAME = "ThumbnailRibbon";

	private ComLivUiFragmentThumbnailRibbonBinding binding;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		binding = ComLivUiFragmentThumbnailRibbonBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The binding is dropped with the view; the observers below are tied to the view lifecycle
		// and so do not reach it after this.
		binding = null;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Scoped to the activity, so whatever code calls setFrameGroups or setBackClickListener on
		// the same activity's view model drives this fragment.
		ThumbnailRibbonViewModel viewModel = new ViewModelProvider(requireActivity()).get(ThumbnailRibbonViewModel.class);
		LinearLayoutManager thumbnailLayoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
		// The adapter has already moved the selected flag before this runs; here the view model
		// records the choice and the selection is reported.
		ThumbnailRibbonAdapter thumbnailRibbonAdapter = new ThumbnailRibbonAdapter(item -> {
			viewModel.select(item);
			CameraPlusUI.getPlatform().getEventReporter().reportSdkEvent(new FilterSelectedEvent(item.getFrameItem()));
		}, getViewLifecycleOwner());
		viewModel.getThumbnailItems().observe(getViewLifecycleOwner(), list -> {
			thumbnailRibbonAdapter.update(list);
			// Scrolls to the first selected item only; offset 0 puts it at the left edge, for
			// example index 4 becomes the first visible thumbnail.
			for (int i = 0; i < list.size(); i++) {
				ThumbnailRibbonItem item = list.get(i);
				if (item.isSelected()) {
					thumbnailLayoutManager.scrollToPositionWithOffset(i, 0);
					break;
				}
			}

		});

		binding.thumbnailRecyclerView.setLayoutManager(thumbnailLayoutManager);
		binding.thumbnailRecyclerView.setAdapter(thumbnailRibbonAdapter);
		// With no item animator, rebinds and list swaps happen without change animations.
		binding.thumbnailRecyclerView.setItemAnimator(null);

		LinearLayoutManager headerLayoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
		ThumbnailRibbonHeaderAdapter ribbonHeaderAdapter = new ThumbnailRibbonHeaderAdapter(item -> {
			viewModel.selectHeader(item);
			CameraPlusUI.getPlatform().getEventReporter().reportSdkEvent(new FilterCategorySeenEvent(item.getFrameGroup()));
		});
		viewModel.getHeaderItems().observe(getViewLifecycleOwner(), list -> updateHeaders(ribbonHeaderAdapter, headerLayoutManager, list));
		viewModel.getSelectedItem().observe(getViewLifecycleOwner(), item -> {
			// A null selection, such as the one posted for an empty group, still rebinds the
			// visible rows.
			if (item == null) {
				thumbnailRibbonAdapter.notifyDataSetChanged();
			}
		});
		binding.headerRecyclerView.setLayoutManager(headerLayoutManager);
		binding.headerRecyclerView.setAdapter(ribbonHeaderAdapter);

		// The view model only forwards this to a back listener if one has been set.
		binding.backButton.setOnClickListener(v -> viewModel.onBackClicked());

	}

	/**
	 * Same pattern as the thumbnail list: replace the contents, then scroll the first selected
	 * header to the start.
	 */
	private void updateHeaders(ThumbnailRibbonHeaderAdapter ribbonHeaderAdapter, LinearLayoutManager headerLayoutManager, List<ThumbnailRibbonHeaderItem> list) {
		ribbonHeaderAdapter.update(list);
		binding.headerRecyclerView.requestLayout();
		for (int i = 0; i < list.size(); i++) {
			ThumbnailRibbonHeaderItem headerItem = list.get(i);
			if (headerItem.isSelected()) {
				headerLayoutManager.scrollToPositionWithOffset(i, 0);
				break;
			}
		}
	}
}
