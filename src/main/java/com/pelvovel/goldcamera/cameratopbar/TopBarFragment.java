/*
 * Builds and drives the camera's top toolbar, showing one of two button sets depending on whether
 * the app state reports it as launched. onCreateView inflates the layout, looks up the buttons and
 * wraps the flash, timer and HDR buttons in controllers. onActivityCreated relies on those
 * controllers already existing, and binds them to an activity-scoped TopBarViewModel. State moves
 * in a loop: a controller reports the user's choice, the fragment writes it to the view model, and
 * the view model's LiveData pushes it back into the controller's setState. Capture mode, AR mode
 * and recording state from the view model enable or dim buttons, and clicks on open or camera
 * switch are forwarded to the host activity.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.FeedbackActivity;
import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.OnCameraButtonListener;
import com.pelvovel.goldcamera.camera.preview.CaptureMode;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.root.R;

import java.util.Locale;

import timber.log.Timber;

/**
 * The buttons form two sets: the launched set (launch flash, launch camera toggle, launch
 * settings, open, title) and the standard set (flash, timer, HDR, effect, mode, settings).
 * onActivityCreated hides whichever set does not match the app state.
 */
public class TopBarFragment extends Fragment {
    private ImageButton flashButton;
    private ImageButton launchFlashButton;
    private ImageButton timerButton;
    private ImageButton hdrButton;
    private ImageButton settingsButton;
    private ImageButton launchSettingsButton;
    private ImageButton launchCameraToggleButton;
    private ImageButton effectButton;
    private ImageButton modeButton;
    private ImageButton openButton;
    private TextView titleView;
    private View topBarView;
    /**
     * Each controller wraps a single button. They are created in onCreateView so that they exist
     * before onActivityCreated registers listeners on them.
     */
    private FlashController flashController;
    private TimerController timerController;
    private HdrController hdrController;
    /**
     * Obtained through the activity's ViewModelProviders, so the same instance is shared with
     * anything else in the activity that asks for TopBarViewModel.
     */
    private TopBarViewModel viewModel;

    /**
     * Used by the standard settings button. In non-launched state, showSettingsPopup opens the
     * privacy policy activity rather than a popup.
     */
    private void onSettingsButtonClicked(View v) {
        showSettingsPopup();
    }


    /**
     * Sends an ACTION_VIEW intent for the policy page to whichever app handles web links.
     * openTermsOfUse below works the same way.
     */
    private void openPrivacyPolicy(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/privacypolicy.html"));
        startActivity(browserIntent);
    }

    private void openTermsOfUse(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/termsofuse.html"));
        startActivity(browserIntent);
    }

    /**
     * Opens the system app-details screen for this package, where the user can change its
     * permissions. Uri.fromParts builds a "package:" URI with the package name.
     */
    private void openAppPermissionSettings(View v) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(i);
    }

    /**
     * Uses the activity captured when the popup was built as the intent's context.
     */
    private void openFeedback(FragmentActivity activity, View v) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        startActivity(intent);
    }


    /**
     * Clicks reach the host only if it implements OnCameraButtonListener; otherwise they are
     * dropped. The fragment passes itself so the listener can tell which fragment sent the click.
     */
    private void notifyCameraButtonClicked(CameraButton cameraButton) {
        if (getActivity() instanceof OnCameraButtonListener) {
            ((OnCameraButtonListener)getActivity()).onClick(this, cameraButton);
        }
    }


    /**
     * Returns early when the fragment is detached, since both branches need the activity. In
     * launched state it inflates a new settings popup on every call. Otherwise it opens the
     * privacy policy activity, and overridePendingTransition(0, 0) suppresses the transition
     * animation.
     */
    private void showSettingsPopup() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            View popupContentView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_settings, null);

            // These are fallbacks if the package lookup or the user repository call throws, and
            // the exception is logged. If both fail, the label reads "v. 0, 0". The version is
            // assigned first, so a failure in the device id lookup alone keeps the real version.
            String versionString = "0";
            int deviceId = 0;

            try {
                PackageManager packageManager = activity.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                versionString = packageInfo.versionName;
                deviceId = GoldCamera.getInstance().getUserRepository().getUser().getDeviceId();
            } catch (Exception e) {
                Timber.e(e);
            }

            TextView textView = popupContentView.findViewById(R.id.textview_settings_version);
            // Locale.US keeps the number formatting the same regardless of device locale. With
            // version 1.2 and device id 42, the label reads "v. 1.2, 42".
            textView.setText(String.format(Locale.US, "v. %s, %d", versionString, deviceId));
            View view = popupContentView.findViewById(R.id.button_settings_privacy);
            view.setOnClickListener(v -> openPrivacyPolicy(v));
            view = popupContentView.findViewById(R.id.button_settings_terms);
            view.setOnClickListener(v -> openTermsOfUse(v));
            view = popupContentView.findViewById(R.id.button_settings_permissions);
            view.setOnClickListener(v -> openAppPermissionSettings(v));
            view = popupContentView.findViewById(R.id.button_settings_feedback);
            view.setOnClickListener(v -> openFeedback(activity, v));
            // A focusable popup sized to its content, anchored under the launch settings button,
            // which is the settings button visible in launched state.
            PopupWindow popupWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.showAsDropDown(this.launchSettingsButton);
        } else {
            Intent i = new Intent(activity, ActivityPrivacyPolicy.class);
            startActivity(i);
            activity.overridePendingTransition(0, 0);
        }

    }

    /**
     * The visibility check makes repeated true values a no-op, so the slide-in animation plays
     * only when the bar actually goes from hidden to shown. hideBar mirrors this.
     */
    private void showBar() {
        if (topBarView.getVisibility() == View.INVISIBLE) {
            topBarView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(topBarView.getContext(), R.anim.slide_in_down);
            topBarView.startAnimation(animation);
        }
    }

    /**
     * Only the standard button set is adjusted, so nothing happens in launched state. Any mode
     * other than Photo dims and disables timer and HDR, and AR mode dims and disables effect and
     * mode. Alpha 255 is fully opaque and 103 gives the dimmed look. The flash controller receives
     * both values and applies its own rules.
     */
    private void applyCaptureModes(CaptureMode captureMode, boolean arMode) {
        if (!GoldCamera.getInstance().getAppState().isLaunched()) {
            if (captureMode == CaptureMode.Photo) {
                this.timerButton.setImageAlpha(255);
                this.hdrButton.setImageAlpha(255);
                this.timerButton.setEnabled(true);
                this.hdrButton.setEnabled(true);
            } else {
                this.timerButton.setImageAlpha(103);
                this.hdrButton.setImageAlpha(103);
                this.timerButton.setEnabled(false);
                this.hdrButton.setEnabled(false);
            }

            if (!arMode) {
                this.effectButton.setImageAlpha(255);
                this.modeButton.setImageAlpha(255);
                this.effectButton.setEnabled(true);
                this.modeButton.setEnabled(true);
            } else {
                this.effectButton.setImageAlpha(103);
                this.modeButton.setImageAlpha(103);
                this.effectButton.setEnabled(false);
                this.modeButton.setEnabled(false);
            }

            flashController.setModes(captureMode,  arMode);
        }
    }

    private void hideBar() {
        if (topBarView.getVisibility() == View.VISIBLE) {
            topBarView.setVisibility(View.INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(topBarView.getContext(), R.anim.slide_out_up);
            topBarView.startAnimation(animation);
        }
    }

    private void onTimerStateSelected(TimerController.State state) {
        viewModel.setTimerState(state, true);
    }

    /**
     * A null value or false hides the flash; only true shows it.
     */
    private void setFlashVisibility(Boolean visibility) {
        flashController.setVisibility(visibility != null && visibility ? true : false);
    }

    /**
     * Each mode observer reads the other value from the view model, so both modes are always
     * applied together. The constructor gives both an initial value, and setARMode accepts only a
     * primitive, so the Boolean unboxing here never meets null.
     */
    private void onCaptureModeChanged(CaptureMode mode) {
        applyCaptureModes(mode, viewModel.getARMode().getValue());
    }

    private void onArModeChanged(Boolean arMode) {
        applyCaptureModes(viewModel.getCaptureMode().getValue(), arMode);
    }

    /**
     * Mutes the system sound stream while recording and unmutes it when idle. It uses
     * adjustStreamVolume on API 23 and above, and the older setStreamMute below that. A
     * SecurityException from the audio service is logged instead of crashing the app. The settings
     * and open buttons are dimmed and disabled during recording, and any other RecordState leaves
     * everything unchanged.
     */
    private void onRecordStateChanged(RecordState recordState) {
        if (recordState == RecordState.IDLE) {
            try {
                AudioManager mgrAudio = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                if (Build.VERSION.SDK_INT >= 23) {
                    mgrAudio.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    mgrAudio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                }
            } catch (SecurityException e) {
                Timber.e(e);
            }

            this.settingsButton.setImageAlpha(255);
            this.settingsButton.setEnabled(true);
            this.launchSettingsButton.setImageAlpha(255);
            this.launchSettingsButton.setEnabled(true);
            this.openButton.setImageAlpha(255);
            this.openButton.setEnabled(true);

        } else if (recordState == RecordState.RECORDING) {
            try {
                AudioManager mgrAudio = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                if (Build.VERSION.SDK_INT >= 23) {
                    mgrAudio.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                } else {
                    mgrAudio.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                }
            } catch (SecurityException e) {
                Timber.e(e);
            }

            this.settingsButton.setImageAlpha(103);
            this.settingsButton.setEnabled(false);
            this.launchSettingsButton.setImageAlpha(103);
            this.launchSettingsButton.setEnabled(false);
            this.openButton.setImageAlpha(103);
            this.openButton.setEnabled(false);
        }
    }

    /**
     * Null is treated as hidden.
     */
    private void onBarVisibleChanged(Boolean barVisible) {
        if (barVisible != null && barVisible)
            showBar();
        else
            hideBar();
    }

    /**
     * The apply methods push view model values into the controllers, and the on*Selected methods
     * below go the other way.
     */
    private void applyFlashState(FlashController.State state) {
        flashController.setState(state);
    }

    private void applyHdrState(HdrController.State state) {
        hdrController.setState(state);
    }

    private void applyTimerState(TimerController.State state) {
        timerController.setState(state);
    }

    /**
     * Writes the user's choice back with fromButton set to true. The value then comes back through
     * the flash state observer to applyFlashState.
     */
    private void onFlashStateSelected(FlashController.State state) {
        viewModel.setFlashState(state, true);
    }

    private void onHdrStateSelected(HdrController.State state) {
        viewModel.setHdrState(state, true);
    }

    private void onOpenButtonClicked(View view) {
        notifyCameraButtonClicked(CameraButton.OPEN);
    }

    private void onSwitchCameraClicked(View view) {
        notifyCameraButtonClicked(CameraButton.SWITCH_CAMERA);
    }

    private void onLaunchSettingsClicked(View view) {
        showSettingsPopup();
    }

    /**
     * Exposed so the host can attach its own handlers; the fragment sets no click listener on the
     * effect and mode buttons.
     */
    public ImageButton getEffectButton() {
        return effectButton;
    }

    public ImageButton getModeButton() {
        return modeButton;
    }

    /**
     * Must run after onCreateView, because it uses the controllers and buttons created there.
     * Observers are tied to the view lifecycle owner, so they stop when the view is destroyed.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewModel = ViewModelProviders.of(requireActivity()).get(TopBarViewModel.class);

        viewModel.isBarVisible().observe(getViewLifecycleOwner(), (visible) -> onBarVisibleChanged(visible));

        viewModel.getFlashState().observe(getViewLifecycleOwner(), state -> applyFlashState(state));
        viewModel.getHdrState().observe(getViewLifecycleOwner(), state -> applyHdrState(state));
        viewModel.getTimerState().observe(getViewLifecycleOwner(), state -> applyTimerState(state));

        flashController.setOnChangeListener(state -> onFlashStateSelected(state));
        hdrController.setOnChangeListener(state -> onHdrStateSelected(state));
        timerController.setOnChangeListener(state -> onTimerStateSelected(state));

        viewModel.isFlashVisible().observe(getViewLifecycleOwner(), (visible) -> setFlashVisibility(visible));

        // In launched state, the standard buttons are removed from the layout and the flash
        // controller is switched over to the launch flash button. Otherwise, the launch-specific
        // views are removed.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            this.flashButton.setVisibility(View.GONE);
            this.timerButton.setVisibility(View.GONE);
            this.hdrButton.setVisibility(View.GONE);
            this.effectButton.setVisibility(View.GONE);
            this.modeButton.setVisibility(View.GONE);
            this.settingsButton.setVisibility(View.GONE);

            this.flashController.changeFlashButton(this.launchFlashButton);
        } else {
            this.openButton.setVisibility(View.GONE);
            this.titleView.setVisibility(View.GONE);
            this.launchFlashButton.setVisibility(View.GONE);
            this.launchCameraToggleButton.setVisibility(View.GONE);
            this.launchSettingsButton.setVisibility(View.GONE);
        }

        // Registered after the visibility split. LiveData delivers the current value once the view
        // lifecycle is active, so the initial Photo, false and IDLE values are applied right away.
        viewModel.getCaptureMode().observe(getViewLifecycleOwner(), (mode) -> onCaptureModeChanged(mode));
        viewModel.getARMode().observe(getViewLifecycleOwner(), (arMode) -> onArModeChanged(arMode));
        viewModel.getRecordState().observe(getViewLifecycleOwner(), (recordState) -> onRecordStateChanged(recordState));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot set to false, because the fragment manager adds the returned
        // view to the container itself.
        topBarView = inflater.inflate(R.layout.camera_top_bar, container, false);
        flashButton = topBarView.findViewById(R.id.flashButton);
        launchFlashButton = topBarView.findViewById(R.id.imagebutton_topbar_launchflash);
        timerButton = topBarView.findViewById(R.id.timerButton);
        hdrButton = topBarView.findViewById(R.id.hdrButton);
        settingsButton = topBarView.findViewById(R.id.settingsButton);
        launchCameraToggleButton = topBarView.findViewById(R.id.imagebutton_topbar_launchcameratoggle);
        effectButton = topBarView.findViewById(R.id.effectButton);
        modeButton = topBarView.findViewById(R.id.modeButton);
        launchSettingsButton = topBarView.findViewById(R.id.imagebutton_topbar_launchsettings);
        openButton = topBarView.findViewById(R.id.imagebutton_topbar_open);
        titleView = topBarView.findViewById(R.id.textview_topbar_title);

        // Built here so the controllers exist before onActivityCreated wires listeners and
        // observers to them.
        flashController = new FlashController(flashButton, requireContext());
        timerController = new TimerController(timerButton, requireContext());
        hdrController = new HdrController(hdrButton, requireContext());

        openButton.setOnClickListener((view) -> onOpenButtonClicked(view));
        launchCameraToggleButton.setOnClickListener((view) -> onSwitchCameraClicked(view));
        launchSettingsButton.setOnClickListener((view) -> onLaunchSettingsClicked(view));
        settingsButton.setOnClickListener((view) -> onSettingsButtonClicked(view));

        return topBarView;
    }

}
