/*
 * Runs the first-run tour through the activity-scoped OnboardingViewModel. onCreateView builds the
 * overlay, and onViewCreated binds the hint's position and text to the ViewModel. On a fresh
 * ViewModel it then reads the done flag from the default preferences: either it hides the overlay
 * and skips, or it reports the start and begins. Each tap advances the step. Reaching DONE saves
 * the flag and reports completion.
 */
package com.pelvovel.goldcamera.onboarding;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.sdk.event.EventReporter;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.event.TutorialEvent;

/**
 * Shows the tour once, on the first camera start: a dimmed overlay with one hint per step, tap to
 * go on. The overlay takes all touches until the tour is done. Built in code, as it has no layout.
 */
public class OnboardingFragment extends Fragment {

    /**
     * Preference key for the done flag, written when the DONE step is shown and read before the
     * tour starts.
     */
    private static final String PREF_ONBOARDING_DONE = "onboardingDone";

    private OnboardingViewModel viewModel;
    private TextView hintView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout overlay = new FrameLayout(requireContext());
        // ARGB colour: translucent black, so the camera stays visible behind the hint.
        overlay.setBackgroundColor(0xB3000000);
        // Clickable, so the overlay consumes touches instead of passing them to the views beneath.
        // viewModel is set in onViewCreated, before any tap can arrive.
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> viewModel.next());

        hintView = new TextView(requireContext());
        hintView.setTextColor(Color.WHITE);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        hintView.setGravity(Gravity.CENTER);
        // 24 dp converted to pixels for this screen's density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        hintView.setPadding(padding, padding, padding, padding);
        // Pinned to the top; the top-margin observer then moves it down by setting its Y.
        overlay.addView(hintView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return overlay;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so the activity sees the same step and finished state and the
        // instance survives recreation.
        viewModel = new ViewModelProvider(requireActivity()).get(OnboardingViewModel.class);
        // The Integer top-bar height is unboxed and widened to the float Y, in pixels.
        viewModel.getTopMargin().observe(getViewLifecycleOwner(), hintView::setY);
        viewModel.getStep().observe(getViewLifecycleOwner(), this::showStep);

        // A non-null step means the tour already ran in this ViewModel, for example before a
        // rotation, so the preference check and start event are not repeated.
        if (viewModel.getStep().getValue() == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
            if (preferences.getBoolean(PREF_ONBOARDING_DONE, false)) {
                view.setVisibility(View.GONE);
                viewModel.skip();
            } else {
                // The false argument marks the start; the DONE step reports true.
                getEventReporter().reportSdkEvent(new TutorialEvent(false));
                viewModel.start();
            }
        }
    }

    private void showStep(OnboardingViewModel.Step step) {
        switch (step) {
            case START:
                hintView.setText("Welcome! Your camera adds frames and stickers made for where you are.\n\nTap to continue.");
                break;
            case FILTERS:
                hintView.setText("Open the menu to pick a frame for this place, then take your photo or video.\n\nTap to continue.");
                break;
            case GALLERY:
                hintView.setText("In the gallery, Time Travel finds frames from when and where a photo was taken.\n\nTap to start.");
                break;
            case DONE:
                // DONE sets no new text; it only persists the flag and reports completion.
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                        .putBoolean(PREF_ONBOARDING_DONE, true).apply();
                getEventReporter().reportSdkEvent(new TutorialEvent(true));
                break;
        }
    }

    private EventReporter getEventReporter() {
        return GoldCamera.getInstance().getPlatform().getEventReporter();
    }
}
