/*
 * Shows a bottom sheet with two text options and reports the tapped one as
 * GifPickerViewModel.Button.GIF or VIDEO to a callback held in an activity-scoped
 * GifPickerViewModel. The lifecycle order matters: onCreateView inflates the layout, onViewCreated
 * looks up the two views, and onActivityCreated attaches the click listeners.
 */
package com.pelvovel.goldcamera.gif;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelvovel.goldcamera.root.R;

public class GifPickerFragment extends BottomSheetDialogFragment {
    private TextView shareGifText;
    private TextView shareVideoText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoping to the activity shares one instance, with its callback, with other code in that
        // activity.
        GifPickerViewModel gifPickerViewModel = new ViewModelProvider(requireActivity()).get(GifPickerViewModel.class);
        shareGifText.setOnClickListener(view -> {
            // The callback is read at tap time, so one set after the sheet opened is used, and
            // with none set the tap does nothing.
            if (gifPickerViewModel.getCallback() != null) {
                gifPickerViewModel.getCallback().onComplete(GifPickerViewModel.Button.GIF);
            }
        });
        shareVideoText.setOnClickListener(view -> {
            if (gifPickerViewModel.getCallback() != null) {
                gifPickerViewModel.getCallback().onComplete(GifPickerViewModel.Button.VIDEO);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gif_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These fields must be set here, before onActivityCreated dereferences them.
        shareGifText = view.findViewById(R.id.shareGifTextView);
        shareVideoText = view.findViewById(R.id.shareVideoTextView);
    }
}
