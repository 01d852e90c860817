/*
 * Wires the editor's top-bar exit and save buttons to a listener held in the activity-scoped
 * GalleryEditTopViewModel. Both clicks go through dispatchButtonClick, which looks up the listener
 * at click time. A listener set or replaced after the view is created therefore still gets the
 * clicks, and a missing listener makes a click do nothing.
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
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentGalleryEditTopBinding;

public class GalleryEditTopFragment extends Fragment {

    private ComLivUiFragmentGalleryEditTopBinding binding;

    private void onExitClicked(GalleryEditTopViewModel viewModel, View view) {
        dispatchButtonClick(viewModel, GalleryEditTopViewModel.Button.CANCEL);
    }

    private void onSaveClicked(GalleryEditTopViewModel viewModel, View view) {
        dispatchButtonClick(viewModel, GalleryEditTopViewModel.Button.SAVE);
    }

    /**
     * Reports which button was pressed as a Button value, CANCEL for exit and SAVE for save, so
     * one listener handles both buttons.
     */
    private void dispatchButtonClick(GalleryEditTopViewModel viewModel, GalleryEditTopViewModel.Button button) {
        Listener<GalleryEditTopViewModel.Button> listener = viewModel.getClickListener();
        if (listener != null) {
            listener.onUpdate(button);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shared per activity, so whichever component of that activity sets the listener on this
        // model receives the clicks.
        GalleryEditTopViewModel viewModel = new ViewModelProvider(requireActivity())
                .get(GalleryEditTopViewModel.class);
        binding.exitButton.setOnClickListener(view -> onExitClicked(viewModel, view));
        binding.saveButton.setOnClickListener(view -> onSaveClicked(viewModel, view));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentGalleryEditTopBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
