/*
 * Bottom-sheet menu with Record and Delete options. Each tap is forwarded as a Button value to the
 * callback stored in the activity-scoped AudioTagSettingsDialogViewModel, which AudioTagFragment
 * sets to its onSettingsButton. That fragment also closes the sheet after handling it.
 */
package com.pelvovel.cameraplus.ui.audiotag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelvovel.cameraplus.ui.databinding.ComLivUiFragmentAudioTagSettingsBinding;

public class AudioTagSettingsDialogFragment extends BottomSheetDialogFragment {

    private ComLivUiFragmentAudioTagSettingsBinding binding;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Activity scope lets this sheet reach the callback that the hosting fragment registered.
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());
        AudioTagSettingsDialogViewModel viewModel = viewModelProvider.get(AudioTagSettingsDialogViewModel.class);

        // If no callback is registered, a tap does nothing and the sheet stays open.
        binding.recordTextView.setOnClickListener(v -> {
            if (viewModel.getCallback() != null)
                viewModel.getCallback().onComplete(AudioTagSettingsDialogViewModel.Button.RECORD);
        });

        binding.deleteTextView.setOnClickListener(v -> {
            if (viewModel.getCallback() != null)
                viewModel.getCallback().onComplete(AudioTagSettingsDialogViewModel.Button.DELETE);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ComLivUiFragmentAudioTagSettingsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
