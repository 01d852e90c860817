/*
 * Drives the gallery editor's bottom bar from an activity-scoped GalleryEditBottomViewModel. The
 * share button forwards to whatever listener the model holds, and the date-stamp button toggles
 * the model's enabled flag. There is one observer for each of the two flags, and both call
 * updateDateStampButton with the other flag's current value, so the icon and the button state
 * always reflect both flags.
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
import com.pelvovel.cameraplus.ui.R;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentGalleryEditBottomBinding;

public class GalleryEditBottomFragment extends Fragment {

    private ComLivUiFragmentGalleryEditBottomBinding binding;

    private void onDateStampEnabledChanged(GalleryEditBottomViewModel viewModel, Boolean enabled) {
        updateDateStampButton(enabled, viewModel.getDateStampAvailable().getValue());
    }

    private void onDateStampAvailableChanged(GalleryEditBottomViewModel viewModel, Boolean available) {
        updateDateStampButton(viewModel.getDateStampEnabled().getValue(), available);
    }

    /**
     * The selected icon shows only when the stamp is both enabled and available, and the button is
     * clickable only while the stamp is available, e.g. enabled true with available false shows
     * the plain icon on a disabled button.
     */
    private void updateDateStampButton(boolean enabled, boolean available) {
        binding.dateStampButton.setImageResource(
                enabled && available ? R.drawable.com_pelvovel_ui_date_stamp_selected : R.drawable.com_pelvovel_ui_date_stamp
        );
        binding.dateStampButton.setEnabled(available);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GalleryEditBottomViewModel viewModel = new ViewModelProvider(requireActivity())
                .get(GalleryEditBottomViewModel.class);
        binding.shareButton.setOnClickListener(v -> {
            Listener<Void> listener = viewModel.getShareClickListener();
            // With no listener set, the tap does nothing.
            if (listener != null) {
                listener.onUpdate(null);
            }
        });
        binding.dateStampButton.setOnClickListener(v -> {
            // The model's constructor sets this flag to true, so getValue is not null and the
            // unboxing in the negation does not throw.
            viewModel.setDateStampEnabled(!viewModel.getDateStampEnabled().getValue());
        });
        viewModel.getDateStampEnabled()
                .observe(getViewLifecycleOwner(), enabled -> onDateStampEnabledChanged(viewModel, enabled));
        viewModel.getDateStampAvailable()
                .observe(getViewLifecycleOwner(), available -> onDateStampAvailableChanged(viewModel, available));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentGalleryEditBottomBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
