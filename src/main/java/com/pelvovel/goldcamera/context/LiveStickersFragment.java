/*
 * Runs an intro screen that gates the app behind a terms modal and the camera, storage and
 * location prompts, then opens the camera or, when the host intent has fromGallery, the gallery
 * preview. onResume does one of three things: it resumes an interrupted flow, skips ahead when
 * terms are accepted and camera and storage are granted, or picks an intro style from a cached
 * preference or Firebase Remote Config. Style "b" shows a tappable background, and any other value
 * goes straight to advanceFlow. advanceFlow steps through modal, permissions and launch, one stage
 * per call. The introClicked, modalShown and skipIntro flags carry progress between calls and
 * resumes.
 */
package com.pelvovel.goldcamera.context;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.activity.ActivityGalleryPreview;
import com.pelvovel.goldcamera.permission.PermissionActivity;
import com.pelvovel.goldcamera.root.R;

import timber.log.Timber;

public class LiveStickersFragment extends Fragment {
    private PermissionChecker permissionChecker;
    private PermissionRequester permissionRequester;
    private View modalContainer;
    /**
     * Set the first time advanceFlow runs without accepted terms, so a later call in that state
     * finishes the activity instead of showing the modal again.
     */
    private boolean modalShown;
    /**
     * True when the intro style is not "b"; advanceFlow then opens PermissionActivity in place of
     * the inline modal.
     */
    private boolean skipIntro;
    /**
     * Once true, onResume goes straight to advanceFlow and background taps are ignored.
     */
    private boolean introClicked;
    private ImageView backgroundImage;
    private boolean fromGallery;
    private TextView descriptionText;

    /**
     * Common method to launch the Camera or the Gallery.
     */
    private void launchNextScreen() {
        Intent cameraIntent = new Intent();

        // Start the next screen in a fresh task
        cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Also add any extras received
        if (fromGallery) {
            // photoUri is copied from the host intent as is, so a missing extra is forwarded as
            // null.
            cameraIntent.setClass(getActivity(), ActivityGalleryPreview.class);
            cameraIntent.putExtra("photoUri", getActivity().getIntent().getStringExtra("photoUri"));
        } else {
            // Defaults to false when the host intent lacks the extra.
            boolean fromFrontCamera = getActivity().getIntent().getBooleanExtra("fromFrontCamera", false);
            cameraIntent.putExtra("fromFrontCamera", fromFrontCamera);
            cameraIntent.setClass(getActivity(), ActivityCamera.class);
        }

        startActivity(cameraIntent);
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        permissionChecker = new AndroidPermissionChecker(getActivity());
        permissionRequester = new AndroidPermissionRequester(getActivity());

        // backgroundImage and descriptionText come from onViewCreated, which the fragment
        // lifecycle runs before onActivityCreated.
        fromGallery = getActivity().getIntent().getBooleanExtra("fromGallery", false);
        if (fromGallery) {
            backgroundImage.setImageResource(R.drawable.intro_gallery);
        } else {
            backgroundImage.setImageResource(R.drawable.intro_camera);
        }

        // When camera and storage are both granted only location remains, so the location text is
        // shown; otherwise the text covers all permissions.
        boolean isInitialState = permissionChecker.hasPermission(PermissionType.CAMERA)
                && permissionChecker.hasPermission(PermissionType.STORAGE);

        // Adjust description text accordingly
        if (isInitialState) {
            descriptionText.setText(R.string.permission_location);
        } else {
            descriptionText.setText(R.string.permission_all);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_livestickers_intro, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array records nothing. Only the four codes below are mapped; any other
        // leaves permissionType null, which is still passed on.
        if (grantResults.length > 0) {
            int result = grantResults[0];
            PermissionType permissionType = null;

            // Map the request code back to the permission type
            switch (requestCode) {
                case 5:
                    permissionType = PermissionType.STORAGE;
                    break;
                case 2:
                    permissionType = PermissionType.LOCATION;
                    break;
                case 4:
                    permissionType = PermissionType.CAMERA;
                    break;
                case 6:
                    permissionType = PermissionType.AUDIO;
                    break;
            }

            permissionChecker.updatePermissionState(permissionType);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Intro already passed: continue the permission flow
        if (introClicked) {
            advanceFlow();
            return;
        }

        User user = GoldCamera.getInstance().getUserRepository().getUser();

        // Returning users who accepted the terms and granted camera and storage skip the intro;
        // location is not checked on this path.
        if (user.hasAcceptPermissionTerms() && permissionChecker.hasPermission(PermissionType.CAMERA)
                && permissionChecker.hasPermission(PermissionType.STORAGE)) {
            launchNextScreen();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Once a value is cached, from a fetch or from the "b" fallback, Remote Config is not
        // consulted again.
        String cachedIntroTypeConfig = prefs.getString("intro_type", null);

        // use cached intro type when possible
        if (cachedIntroTypeConfig != null) {
            applyIntroTypeOnUi(cachedIntroTypeConfig);
        } else {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    // fetch time out in seconds
                    .setFetchTimeoutInSeconds(3)
                    .build();
            // Settings are applied first; onSettingsApplied then reads the active value or starts
            // a fetch.
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
                    .addOnCompleteListener(task -> onSettingsApplied(firebaseRemoteConfig, prefs, task));
        }
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backgroundImage = view.findViewById(R.id.imageview_intro_background);
        backgroundImage.setOnClickListener(this::onBackgroundClicked);
        modalContainer = view.findViewById(R.id.container_intro_modal);
        descriptionText = view.findViewById(R.id.textview_intro_description);

        TextView tosTextView = view.findViewById(R.id.textview_intro_tos);
        // The terms string is parsed as HTML, and LinkMovementMethod makes its links tappable.
        tosTextView.setText(Html.fromHtml(getResources().getString(R.string.permission_tos)));
        tosTextView.setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(R.id.button_intro_accept).setOnClickListener(this::onAcceptClicked);
    }

    /**
     * Handles fetchAndActivate. On success the fetched value is applied and cached, even if it is
     * empty; on failure "b" is applied and cached.
     */
    private void onIntroConfigFetched(FirebaseRemoteConfig firebaseRemoteConfig, SharedPreferences prefs,
                                      Task<Boolean> task) {
        String introType;
        if (task.isSuccessful()) {
            introType = firebaseRemoteConfig.getString("intro_type");
            Timber.d("Intro type config fetched successfully: %s", introType);
        } else {
            introType = "b";
            Timber.e("Failed to fetch intro type config");
        }

        applyIntroTypeOnUi(introType);
        prefs.edit().putString("intro_type", introType).apply();
    }

    /**
     * A non-empty active intro_type is applied and cached without a network fetch. An empty value
     * starts fetchAndActivate, whose result goes to onIntroConfigFetched. If applying the settings
     * fails, the code falls back to "b".
     */
    private void onSettingsApplied(FirebaseRemoteConfig firebaseRemoteConfig, SharedPreferences prefs,
                                   Task<Void> task) {
        if (task.isSuccessful()) {
            String introType = firebaseRemoteConfig.getString("intro_type");
            if (introType.equals("")) {
                Timber.d("No show intro type config cached");
                // fetch now
                firebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(fetchTask -> onIntroConfigFetched(firebaseRemoteConfig, prefs, fetchTask));
            } else {
                applyIntroTypeOnUi(introType);
                prefs.edit().putString("intro_type", introType)
                        .apply();
            }
        } else {
            // default to B
            Timber.e("Failed to set firebase settings");
            applyIntroTypeOnUi("b");
            prefs.edit().putString("intro_type", "b")
                    .apply();
        }
    }

    /**
     * Only the first tap advances; later taps, and any tap after the intro was skipped, do
     * nothing.
     */
    private void onBackgroundClicked(View view) {
        if (!introClicked) {
            introClicked = true;
            advanceFlow();
        }
    }

    /**
     * Acceptance is saved before advancing, so advanceFlow passes its terms checks and moves on to
     * the permission stages.
     */
    private void onAcceptClicked(View view) {
        UserRepository userRepository = GoldCamera.getInstance().getUserRepository();
        User user = userRepository.getUser();
        user.setAcceptPermissionTerms(true);
        userRepository.updateUser(user);
        modalContainer.setVisibility(View.GONE);
        advanceFlow();
    }

    private void applyIntroType(String introType) {
        // Only "b" shows the tappable background. Every other value, an empty one included, marks
        // the intro as done and advances at once.
        if (introType.equals("b")) {
            backgroundImage.setVisibility(View.VISIBLE);
        } else {
            // skipping to permissions action
            introClicked = true;
            skipIntro = true;
            advanceFlow();
        }
    }

    /**
     * Picks one stage per call from current state. The first call without accepted terms shows the
     * modal, or opens PermissionActivity when the intro was skipped. A later call still without
     * acceptance finishes the activity. Otherwise it shows the camera dialog, then the storage
     * dialog, then makes a single location request. It launches once location has been shown,
     * granted or not.
     */
    private void advanceFlow() {
        if (!modalShown
                && !GoldCamera.getInstance().getUserRepository().getUser().hasAcceptPermissionTerms()) {
            modalShown = true;
            if (skipIntro) {
                startActivity(new Intent(getActivity(), PermissionActivity.class));
            } else {
                modalContainer.setVisibility(View.VISIBLE);
            }
        } else if (!GoldCamera.getInstance().getUserRepository().getUser().hasAcceptPermissionTerms()) {
            // Reached when the modal or PermissionActivity was already shown and the terms are
            // still not accepted.
            getActivity().finish();
        } else if (!permissionChecker.hasPermission(PermissionType.CAMERA)) {
            PermissionDialogs.showCameraPermissionDialog(permissionChecker, permissionRequester, getActivity());
        } else if (!permissionChecker.hasPermission(PermissionType.STORAGE)) {
            PermissionDialogs.showStoragePermissionDialog(permissionChecker, permissionRequester, getActivity());
        } else {
            if (!permissionChecker.hasPermissionBeenShown(PermissionType.LOCATION)) {
                permissionRequester.requestPermission(PermissionType.LOCATION);
            } else {
                launchNextScreen();
            }
        }
    }

    private void applyIntroTypeOnUi(String introType) {
        // Firebase callbacks can arrive after the fragment is detached; with no activity the intro
        // type is dropped here, though callers still cache it.
        if (getActivity() == null) {
            return;
        }
        // applyIntroType changes views and may call advanceFlow, so it is run on the UI thread.
        getActivity().runOnUiThread(() -> applyIntroType(introType));
    }
}
