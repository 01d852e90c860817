/*
 * Walks the user through camera, storage and location prompts on every resume. Once those are
 * settled it replaces the task with the camera screen, or with the gallery preview when the host
 * intent carries isAppetize. Camera and storage go through dialog helpers. Location, and on API
 * 29+ media location, only need to have been shown once, whether granted or not.
 * onRequestPermissionsResult records each answer on the checker for the next onResume.
 */
package com.pelvovel.goldcamera.context;

import android.content.Intent;
import android.os.Build;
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
import com.pelvovel.goldcamera.activity.ActivityGalleryPreview;
import com.pelvovel.goldcamera.root.R;

public class CameraPlusFragment extends Fragment {
    private PermissionChecker permissionChecker;
    private PermissionRequester permissionRequester;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here so onResume, which follows in the lifecycle, can use them.
        permissionChecker = new AndroidPermissionChecker(getActivity());
        permissionRequester = new AndroidPermissionRequester(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cameraplus_intro, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array records nothing. A request code outside the switch leaves
        // permissionType null, and that null is still passed on.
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

    @Override
    public void onResume() {
        super.onResume();

        // Each branch starts at most one prompt, and the next onResume checks again from the top.
        if (!permissionChecker.hasPermission(PermissionType.CAMERA)) {
            PermissionDialogs.showCameraPermissionDialog(permissionChecker, permissionRequester, getActivity());
        } else if (!permissionChecker.hasPermission(PermissionType.STORAGE)) {
            PermissionDialogs.showStoragePermissionDialog(permissionChecker, permissionRequester, getActivity());
        } else {
            // Only whether location was shown matters, not whether it was granted, so a denial
            // still lets the user through.
            boolean shouldContinue = permissionChecker.hasPermissionBeenShown(PermissionType.LOCATION);

            // On Android 10 (API 29) and above media location must also have been shown
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                shouldContinue = shouldContinue && permissionChecker.hasPermissionBeenShown(
                        PermissionType.MEDIA_LOCATION);
            }

            if (shouldContinue) {
                // Read from the hosting activity's intent and forwarded to the gallery preview.
                boolean isAppetize = getActivity().getIntent().getBooleanExtra("isAppetize", false);

                // If all OK, launch camera or gallery based on mode
                Intent cameraIntent = new Intent();
                // Clears the task so back does not return to the intro.
                cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (isAppetize) {
                    cameraIntent.setClass(getActivity(), ActivityGalleryPreview.class);
                    cameraIntent.putExtra("isAppetize", true);
                } else {
                    cameraIntent.setClass(getActivity(), ActivityCamera.class);
                }

                startActivity(cameraIntent);
                getActivity().finish();
            } else if (!permissionChecker.hasPermissionBeenShown(PermissionType.LOCATION)) {
                // Location is requested first whenever it has not yet been shown.
                permissionRequester.requestPermission(PermissionType.LOCATION);
            } else {
                // Below API 29 shouldContinue equals "location shown", so this branch runs only on
                // API 29+, after location was shown and media location was not.
                permissionRequester.requestPermission(PermissionType.MEDIA_LOCATION);
            }
        }
    }
}
