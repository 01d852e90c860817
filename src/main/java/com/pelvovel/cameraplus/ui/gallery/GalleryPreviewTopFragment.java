/*
 * Shows a back, library and info bar for a media preview and forwards each tap, as a
 * GalleryPreviewTopViewModel.Button value, to the listener held by an activity-scoped view model.
 * The listener is looked up on every tap, so the host may set or replace it at any time; taps with
 * no listener do nothing.
 */
package com.pelvovel.cameraplus.ui.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentGalleryPreviewTopBinding;

public class GalleryPreviewTopFragment extends Fragment {
    private ComLivUiFragmentGalleryPreviewTopBinding binding;

    private void onBackClick(GalleryPreviewTopViewModel viewModel, View view) {
        GalleryPreviewTopFragment.this.dispatchClick(
                viewModel, GalleryPreviewTopViewModel.Button.BACK);
    }

    private void onLibraryClick(GalleryPreviewTopViewModel viewModel, View view) {
        GalleryPreviewTopFragment.this.dispatchClick(
                viewModel, GalleryPreviewTopViewModel.Button.LIBRARY);
    }

    private void onInfoClick(GalleryPreviewTopViewModel viewModel, View view) {
        GalleryPreviewTopFragment.this.dispatchClick(
                viewModel, GalleryPreviewTopViewModel.Button.INFO);
    }

    /**
     * Shared by all three buttons so the null listener check happens in one place.
     */
    private void dispatchClick(GalleryPreviewTopViewModel viewModel,
                               GalleryPreviewTopViewModel.Button button) {
        Listener<GalleryPreviewTopViewModel.Button> clickListener =
                viewModel.getClickListener();
        if (clickListener != null) {
            clickListener.onUpdate(button);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Activity scope lets the host install the listener on the same instance this bar reads.
        GalleryPreviewTopViewModel viewModel = new ViewModelProvider(requireActivity())
                .get(GalleryPreviewTopViewModel.class);

        binding.backButton.setOnClickListener(view -> onBackClick(viewModel, view));
        binding.photoLibraryButton.setOnClickListener(view -> onLibraryClick(viewModel, view));
        binding.infoButton.setOnClickListener(view -> onInfoClick(viewModel, view));
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated here so onActivityCreated, which runs later, can attach the click handlers.
        binding = ComLivUiFragmentGalleryPreviewTopBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
