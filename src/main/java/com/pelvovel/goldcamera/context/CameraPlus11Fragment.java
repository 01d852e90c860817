/*
 * Runs the startup permission sequence on every resume and then opens the camera screen in a fresh
 * task. onResume first demands camera and then storage through requestPermissionIfNeeded, which
 * shows a rationale or settings dialog after a denial. It then offers location and media location
 * once each, guarded by two flags. onRequestPermissionsResult records each answer on the checker,
 * so the next onResume sees the new state.
 */
package com.pelvovel.goldcamera.context;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.root.R;

public class CameraPlus11Fragment extends Fragment {

    private PermissionChecker permissionChecker;
    private PermissionRequester permissionRequester;
    /**
     * Set once location has been offered, so it is asked at most once per fragment instance and a
     * denial cannot block the launch; mediaLocationPromptDone does the same for media location.
     */
    private boolean locationPromptDone;
    private boolean mediaLocationPromptDone;

    /**
     * Returns true only when the permission is already granted. Every other path returns false,
     * including starting a new request, so the caller stops and waits for the next onResume. If an
     * unchanged denial has already been shown, nothing is requested; with showRationale the
     * rationale dialog opens when the requester allows it, otherwise the settings dialog opens.
     */
    private boolean requestPermissionIfNeeded(PermissionType permissionType, boolean showRationale) {
        if (permissionChecker.hasPermission(permissionType)) {
            // We already have the permission
            return true;
        }

        if (permissionChecker.hasPermissionBeenShown(permissionType)
                && !permissionChecker.hasPermissionChanged(permissionType)) {
            // The user denied the permission. Show a dialog to guide the user through the rationale flow or to
            // Settings.
            if (showRationale) {
                if (permissionRequester.shouldShowPermissionRationale(permissionType)) {
                    PermissionDialogs.showPermissionRationaleDialog(permissionType,
                            permissionRequester,
                            requireActivity());
                } else {
                    PermissionDialogs.showOpenSettingsDialog(permissionType,
                            permissionRequester,
                            requireActivity());
                }
            }
        } else {
            // We haven't prompted the user yet, or the permission state has changed since. Request
            // the permission normally.
            permissionRequester.requestPermission(permissionType);
        }

        return false;
    }

    /**
     * True when the permission is missing and a fresh request would be made: either it was never
     * shown, or its state has changed since.
     */
    private boolean isPermissionPending(PermissionType permissionType) {
        return !permissionChecker.hasPermission(permissionType)
                && (!permissionChecker.hasPermissionBeenShown(permissionType)
                || permissionChecker.hasPermissionChanged(permissionType));
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, before onResume first reads them in the fragment lifecycle.
        permissionChecker = new AndroidPermissionChecker(requireActivity());
        permissionRequester = new AndroidPermissionRequester(requireActivity());
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup container,
                                                 @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cameraplus_intro, container, false);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array records nothing.
        if (grantResults.length > 0) {
            PermissionType permissionType = null;

            // Map the request code back to the permission type
            switch (requestCode) {
                // Any code not listed leaves permissionType null, and that null is still passed to
                // updatePermissionState below.
                case 5:
                    permissionType = PermissionType.STORAGE;
                    break;
                case 2:
                    permissionType = PermissionType.LOCATION;
                    break;
                case 7:
                    permissionType = PermissionType.MEDIA_LOCATION;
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

    @Override public void onResume() {
        super.onResume();

        // Short-circuit: storage is checked only once camera is granted, so at most one prompt
        // starts per resume.
        if (!requestPermissionIfNeeded(PermissionType.CAMERA, true)
                || !requestPermissionIfNeeded(PermissionType.STORAGE, true)) {
            return;
        }

        // Request location and proceed to the next screen
        PermissionType nextPermissionType = null;

        // Location goes first. Media location is considered only on a later resume, once location
        // is no longer pending or has been offered.
        if (!locationPromptDone && isPermissionPending(PermissionType.LOCATION)) {
            nextPermissionType = PermissionType.LOCATION;
            locationPromptDone = true;
        } else if (!mediaLocationPromptDone && isPermissionPending(PermissionType.MEDIA_LOCATION)) {
            nextPermissionType = PermissionType.MEDIA_LOCATION;
            mediaLocationPromptDone = true;
        }

        if (nextPermissionType != null) {
            // Because the type is pending, this takes the plain request branch. Returning here
            // lets the result arrive before the next resume continues the sequence.
            requestPermissionIfNeeded(nextPermissionType, false);
            return;
        }

        Intent cameraIntent = new Intent();
        // NEW_TASK with CLEAR_TASK replaces the whole task, so back cannot return to this screen.
        cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cameraIntent.setClass(getActivity(), ActivityCamera.class);
        startActivity(cameraIntent);
        requireActivity().finish();
    }
}
