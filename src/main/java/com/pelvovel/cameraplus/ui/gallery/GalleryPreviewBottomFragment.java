/*
 * Shows an edit, share and delete bar for a media preview and forwards each tap to a listener held
 * by an activity-scoped GalleryPreviewBottomViewModel. Every button goes through dispatchClick,
 * which reads the listener at tap time, so a listener set after the view exists still receives
 * clicks. The edit button follows the view model's media type and is usable only for photos.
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
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentGalleryPreviewBottomBinding;

public class GalleryPreviewBottomFragment extends Fragment {
    private ComLivUiFragmentGalleryPreviewBottomBinding binding;

    private void onEditClick(GalleryPreviewBottomViewModel vm, View view) {
        GalleryPreviewBottomFragment.this.dispatchClick(
                vm, GalleryPreviewBottomViewModel.Button.EDIT);
    }

    private void onShareClick(GalleryPreviewBottomViewModel vm, View view) {
        GalleryPreviewBottomFragment.this.dispatchClick(
                vm, GalleryPreviewBottomViewModel.Button.SHARE);
    }

    private void onDeleteClick(GalleryPreviewBottomViewModel vm, View view) {
        GalleryPreviewBottomFragment.this.dispatchClick(
                vm, GalleryPreviewBottomViewModel.Button.DELETE);
    }

    /**
     * Any type other than PHOTO, null included, makes the edit button INVISIBLE, which keeps its
     * layout space, and disables it so it cannot fire.
     */
    private void updateEditButton(MediaItem.Type mediaType) {
        if (mediaType == MediaItem.Type.PHOTO) {
            binding.editButton.setVisibility(View.VISIBLE);
            binding.editButton.setEnabled(true);
        } else {
            binding.editButton.setVisibility(View.INVISIBLE);
            binding.editButton.setEnabled(false);
        }
    }

    private void dispatchClick(GalleryPreviewBottomViewModel viewModel,
                               GalleryPreviewBottomViewModel.Button button) {
        Listener<GalleryPreviewBottomViewModel.Button> clickListener =
                viewModel.getClickListener();
        // With no listener set, the tap is dropped silently.
        if (clickListener != null) {
            clickListener.onUpdate(button);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity so whoever hosts this bar can set the listener and media type on
        // the same instance.
        GalleryPreviewBottomViewModel viewModel = new ViewModelProvider(requireActivity())
                .get(GalleryPreviewBottomViewModel.class);

        binding.editButton.setOnClickListener(view -> onEditClick(viewModel, view));
        binding.shareButton.setOnClickListener(view -> onShareClick(viewModel, view));
        binding.deleteButton.setOnClickListener(view -> onDeleteClick(viewModel, view));

        // Tied to the view lifecycle; the current type is applied as soon as observation starts.
        viewModel.getMediaType().observe(getViewLifecycleOwner(), this::updateEditButton);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentGalleryPreviewBottomBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
