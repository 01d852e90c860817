/*
 * Does the same work as AndroidPermissionRequester but goes through a Fragment, so the system's
 * answer arrives in the fragment's onRequestPermissionsResult instead of the activity's. It sets
 * the same per-type shown flags in the shared preference file before each request and uses the
 * same request codes. Several calls go through requireActivity or requireContext, which throw
 * IllegalStateException while the fragment is not attached. Starting activities through the
 * fragment likewise needs it to be attached.
 */
package com.pelvovel.cameraplus.sdk.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

public class FragmentPermissionRequester implements PermissionRequester {
    /**
     * The fragment is held for the requester's lifetime. Each call below needs it to be attached
     * to an activity at the time of the call, not only at construction.
     */
    private Fragment fragment;
    private SharedPreferences sharedPreferences;

    public FragmentPermissionRequester(Fragment fragment) {
        this.fragment = fragment;
        // requireActivity throws if the fragment has no activity yet, so the requester can only be
        // built once the fragment is attached, for example in onAttach or later.
        this.sharedPreferences = fragment.requireActivity().getSharedPreferences(PermissionPreferenceKeys.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean shouldShowPermissionRationale(PermissionType type) {
        // Location, camera, storage, audio and media location are checked; other types return
        // false here.
        switch (type) {
            case LOCATION:
                return fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            case AUDIO:
                return fragment.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
            case MEDIA_LOCATION:
                return fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_MEDIA_LOCATION);
            case CAMERA:
                return fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            case STORAGE:
                return fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            default:
                return false;
        }
    }

    @Override
    public void requestPermission(PermissionType type) {
        switch (type) {
            case LOCATION:
                // Sets the flag only the first time, before the request goes out, so the checker
                // sees the type as shown even if the prompt is dismissed.
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.LOCATION_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.LOCATION_PERMISSION, true).apply();
                }
                // Request codes match AndroidPermissionRequester: 2 location, 4 camera, 5 storage,
                // 6 audio, 7 media location.
                fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                break;
            case CAMERA:
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.CAMERA_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.CAMERA_PERMISSION, true).apply();
                }
                fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
                break;
            case STORAGE:
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.STORAGE_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.STORAGE_PERMISSION, true).apply();
                }
                fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                break;
            case AUDIO:
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.AUDIO_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.AUDIO_PERMISSION, true).apply();
                }
                fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 6);
                break;
            case MEDIA_LOCATION:
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.MEDIA_LOCATION_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.MEDIA_LOCATION_PERMISSION, true).apply();
                }
                fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, 7);
                break;
        }
    }

    @Override
    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Fragment.startActivity throws if the fragment is no longer attached to its host.
        fragment.startActivity(intent);
    }

    @Override
    public void openPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package name comes from the host activity; the "package" URI points the details
        // screen at this app.
        Uri uri = Uri.fromParts("package", fragment.requireActivity().getPackageName(), null);
        intent.setData(uri);
        fragment.startActivity(intent);
    }

    @Override
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        fragment.startActivity(intent);
    }

    @Override
    public void showCustomDialog(DialogViewModel model) {
        // Builds the dialog on the fragment's context, so it is shown over the host activity.
        // Buttons sharing a which-value replace one another, and the last one set is kept.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
        AlertDialog dialog = builder.create();
        dialog.setMessage(model.getMessage());

        for (DialogViewModel.Button button : model.getButtons()) {
            dialog.setButton(button.getWhichButton(), button.getText(), button.getOnClickListener());
        }

        dialog.setCancelable(model.isCancelable());
        dialog.show();
    }
}
