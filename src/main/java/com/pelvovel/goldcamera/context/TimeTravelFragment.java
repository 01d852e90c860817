/*
 * Intro screen that gets the user to accept the permission terms and grant storage access before
 * handing off to ActivityGallery. Tapping the background starts checkPermissionsAndProceed. It
 * first shows the terms modal, requests storage after the terms are accepted, then falls back to
 * PermissionDialogs, and finishes the activity once those options run out. backgroundClicked,
 * modalShown and permissionRequestCount carry the flow across calls, and onResume reruns the check
 * each time the fragment resumes after the flow has started. The checker and requester are created
 * in onActivityCreated and the views in onViewCreated, and onResume relies on both.
 */
package com.pelvovel.goldcamera.context;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityGallery;
import com.pelvovel.goldcamera.root.R;

public class TimeTravelFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cameraplus_intro, container, false);
    }

    /**
     * Request code 2 maps to LOCATION and 5 maps to STORAGE, and the checker then refreshes its
     * state for that type. An empty result array, which is what a cancelled request delivers,
     * skips the update.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            int grantType = grantResults[0];
            PermissionType permissionType = null;
            switch (requestCode) {
                case 2: {
                    permissionType = PermissionType.LOCATION;
                    break;
                }

                case 5: {
                    permissionType = PermissionType.STORAGE;
                    break;
                }
            }
            permissionChecker.updatePermissionState(permissionType);
        }
    }

    private PermissionRequester permissionRequester;
    private PermissionChecker permissionChecker;

    private View modalContainer;
    private ImageView backgroundImageView;
    /**
     * Goes up by one for each system request or PermissionDialogs dialog made in
     * checkPermissionsAndProceed. A direct request is allowed only at 0 and a dialog only at 0 or
     * 1, so the flow finishes the activity after at most two such prompts.
     */
    private int permissionRequestCount;
    /**
     * Once this is set, a check that still finds the terms unaccepted finishes the activity
     * instead of showing the modal again. That includes a resume while the modal is still open.
     */
    private boolean modalShown;
    /**
     * Lets only the first background tap start the flow. It also decides whether onResume
     * re-evaluates permissions or just shows the background.
     */
    private boolean backgroundClicked;

    private void launchGallery() {
        Intent intent = new Intent();
        // Clearing the task means Back from the gallery does not return to this intro. finish()
        // also ends the hosting activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(requireActivity(), ActivityGallery.class);
        startActivity(intent);
        requireActivity().finish();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        permissionChecker = new AndroidPermissionChecker(requireActivity());
        permissionRequester = new AndroidPermissionRequester(requireActivity());
        // Both app-state flags are set before any permission check runs.
        GoldCamera.getInstance().getAppState().setLaunched(true);
        GoldCamera.getInstance().getAppState().setShowGallerySelector(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the flow has started, every resume re-evaluates it, so a grant made in the system
        // prompt or in settings leads on to the gallery.
        if (backgroundClicked) {
            checkPermissionsAndProceed();
        }
        else if (GoldCamera.getInstance().getUserRepository().getUser().hasAcceptPermissionTerms() &&
                permissionChecker.hasPermission(PermissionType.STORAGE)) {
            launchGallery();
        }
        else {
            backgroundImageView.setVisibility(View.VISIBLE);
        }
    }

    private void onBackgroundClicked(View backgroundView) {
        if (!backgroundClicked) {
            backgroundClicked = true;
            checkPermissionsAndProceed();
        }
    }

    private void onAcceptClicked(View acceptButton) {
        UserRepository userRepository = GoldCamera.getInstance().getUserRepository();
        User user = userRepository.getUser();
        // The acceptance is saved through the repository before proceeding, so later checks and
        // resumes see it.
        user.setAcceptPermissionTerms(true);
        userRepository.updateUser(user);
        modalContainer.setVisibility(View.GONE);
        checkPermissionsAndProceed();
    }

    private void onCancelClicked(View cancelButton) {
        requireActivity().finish();
    }

    private void checkPermissionsAndProceed() {
        // The terms modal comes first and is shown at most once. Storage is checked only after the
        // terms are accepted.
        if (!modalShown && !GoldCamera.getInstance().getUserRepository().getUser().hasAcceptPermissionTerms()) {
            modalShown = true;
            modalContainer.setVisibility(View.VISIBLE);
        }
        else if (GoldCamera.getInstance().getUserRepository().getUser().hasAcceptPermissionTerms()) {
            PermissionType permissionType = PermissionType.STORAGE;
            if (permissionChecker.hasPermission(permissionType)) {
                launchGallery();
            }
            else if (permissionRequestCount == 0 && (!permissionChecker.hasPermissionBeenShown(permissionType) ||
                    permissionRequester.shouldShowPermissionRationale(permissionType))) {
                permissionRequester.requestPermission(permissionType);
                permissionRequestCount++;
            }
            else if ((permissionRequestCount == 0 && permissionChecker.hasPermissionBeenShown(permissionType) &&
                    !permissionRequester.shouldShowPermissionRationale(permissionType)) ||
                    (permissionRequestCount == 1 && permissionRequester.shouldShowPermissionRationale(permissionType))) {
                PermissionDialogs.showStoragePermissionDialog(permissionChecker, permissionRequester, getActivity());
                permissionRequestCount++;
            }
            else {
                // Every other case finishes the activity, for example count 2, or count 1 with no
                // rationale allowed.
                requireActivity().finish();
            }
        }
        else {
            requireActivity().finish();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backgroundImageView = view.findViewById(R.id.backgroundImageView);
        backgroundImageView.setOnClickListener(this::onBackgroundClicked);

        TextView tosTextView = view.findViewById(R.id.tosTextView);
        // The terms string is HTML. The link movement method makes its links clickable inside the
        // TextView.
        tosTextView.setText(Html.fromHtml(getResources().getString(R.string.permission_tt_tos)));
        tosTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Stays hidden until checkPermissionsAndProceed shows it, and is hidden again on accept.
        modalContainer = view.findViewById(R.id.modalContainer);

        View acceptButton = view.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(this::onAcceptClicked);

        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }
}
