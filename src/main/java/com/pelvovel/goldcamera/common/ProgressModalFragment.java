/*
 * Shows a status text and a progress bar that follow a ProgressModalViewModel scoped to the host
 * activity, so other code in that activity can drive it through the same view model. onViewCreated
 * looks up the two views in the fragment_progress layout, and onActivityCreated, which the
 * fragment lifecycle calls after it, attaches observers that write into them.
 */
package com.pelvovel.goldcamera.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.goldcamera.root.R;

public class ProgressModalFragment extends Fragment {
    private TextView textView;
    private ProgressBar progressBar;

    private void showText(String text) {
        textView.setText(text);
    }

    private void showProgress(Float progress) {
        // Progress is a fraction of the bar's maximum, truncated toward zero; e.g. 0.42 with a max
        // of 100 shows 42. A null value resets the bar to 0.
        if(progress == null) {
            progressBar.setProgress(0);
        } else {
            progressBar.setProgress((int)(progress * progressBar.getMax()));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ProgressModalViewModel model = ViewModelProviders.of(requireActivity()).get(ProgressModalViewModel.class);

        // Observing with the view lifecycle owner stops updates when the view is destroyed, so the
        // observers never write into views from a destroyed view.
        model.getText().observe(getViewLifecycleOwner(), text -> showText(text));
        model.getProgress().observe(getViewLifecycleOwner(), progress -> showProgress(progress));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = view.findViewById(R.id.textView);
        progressBar = view.findViewById(R.id.progressBar);
    }
}
