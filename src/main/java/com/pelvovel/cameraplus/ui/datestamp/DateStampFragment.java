/*
 * Shows a rendered date-stamp image in its own layout and pins it near the bottom-left corner of
 * that layout. It shares a DateStampViewModel scoped to the host activity, so other code setting
 * the media item and visibility there drives this view. When a new image URI arrives, the image is
 * set and positioning waits for layout through post. positionImage then reads the current
 * MediaItemInfo to choose the vertical offset. Observers are attached in onActivityCreated, which
 * runs after onCreateView, so the binding already exists when they fire.
 */
package com.pelvovel.cameraplus.ui.datestamp;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentDateStampBinding;
import com.pelvovel.cameraplus.ui.gallery.MediaItemInfo;

public class DateStampFragment extends Fragment {
    /**
     * Margin in dp. It is multiplied by display density to get pixels, e.g. 16 × 2.0 = 32 px.
     */
    public static final int DATE_STAMP_MARGIN = 16;

    private ComLivUiFragmentDateStampBinding binding;
    private DateStampViewModel viewModel;

    private void updateImageVisibility(Boolean visible) {
        binding.imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void loadImage(Uri imageUri) {
        binding.imageView.setImageURI(imageUri);
        // Deferred so the root and image heights read in positionImage are measured values rather
        // than 0 before layout.
        binding.imageView.post(() -> {positionImage();});
    }

    private void positionImage() {
        // Does nothing while no media item is set, leaving the image where it already is.
        MediaItemInfo mediaItemInfo = viewModel.getMediaItemInfo().getValue();

        if (mediaItemInfo != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            float margin = DATE_STAMP_MARGIN * metrics.density;

            float yPos;

            // Landscape photos only fill the upper part of the root view
            if (mediaItemInfo.isLandscapePhoto()) {
                // Example: a root of 1600 px, an image of 100 px and a margin of 32 px give 1600 ×
                // 0.78125 − 100 − 32 = 1118 px.
                yPos = binding.getRoot().getHeight() * 0.78125f - binding.imageView.getHeight() - margin;
            } else {
                yPos = binding.getRoot().getHeight() - binding.imageView.getHeight() - margin;
            }

            binding.imageView.setX(margin);
            binding.imageView.setY(yPos);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so this is the same instance that other code in the activity
        // updates.
        viewModel = new ViewModelProvider(requireActivity()).get(DateStampViewModel.class);

        // Tied to the view lifecycle, so the observers are removed when the view is destroyed.
        viewModel.getVisible().observe(getViewLifecycleOwner(), visible -> {updateImageVisibility(visible);});
        viewModel.getImageUri().observe(getViewLifecycleOwner(), imageUri -> {loadImage(imageUri);});
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentDateStampBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
