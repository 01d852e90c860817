/*
 * Starts runtime permission requests from an Activity and opens the related system screens. Before
 * each request it sets that type's shown flag in the same preference file AndroidPermissionChecker
 * reads, then calls ActivityCompat.requestPermissions with a fixed request code for the type. The
 * system's answer goes to the activity's own onRequestPermissionsResult, and that code is how the
 * callback tells the types apart. Dialogs are built from a DialogViewModel and shown on the same
 * activity.
 */
package com.pelvovel.cameraplus.sdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

public class AndroidPermissionRequester implements PermissionRequester {
    /**
     * Used for rationale checks, requests, starting settings screens and building dialogs. The
     * activity is held for as long as the requester lives.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    public AndroidPermissionRequester(Activity activity) {
        this.activity = activity;
        this.sharedPreferences = activity.getSharedPreferences(PermissionPreferenceKeys.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean shouldShowPermissionRationale(PermissionType type) {
        // Each type checks the same permission that requestPermission asks for.
        switch (type) {
            case LOCATION:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            case CAMERA:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
            case STORAGE:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            case AUDIO:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
            case MEDIA_LOCATION:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_MEDIA_LOCATION);
            default:
                return false;
        }
    }

    @Override
    public void requestPermission(PermissionType type) {
        switch (type) {
            case LOCATION:
                // The flag is written at most once per type and before the request goes out. That
                // makes hasPermissionBeenShown true from the first request on, even if the user
                // dismisses the prompt.
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.LOCATION_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.LOCATION_PERMISSION, true).apply();
                }
                // Each type has its own code: 2 location, 4 camera, 5 storage, 6 audio, 7 media
                // location. Anything handling the activity's result callback must use the same
                // values.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                break;
            case CAMERA:
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.CAMERA_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.CAMERA_PERMISSION, true).apply();
                }
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 4);
                break;
            case STORAGE:
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.STORAGE_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.STORAGE_PERMISSION, true).apply();
                }
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                break;
            case AUDIO:
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.AUDIO_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.AUDIO_PERMISSION, true).apply();
                }
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 6);
                break;
            case MEDIA_LOCATION:
                if (!sharedPreferences.getBoolean(PermissionPreferenceKeys.MEDIA_LOCATION_PERMISSION, false)) {
                    sharedPreferences.edit().putBoolean(PermissionPreferenceKeys.MEDIA_LOCATION_PERMISSION, true).apply();
                }
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, 7);
                break;
        }
    }

    @Override
    public void openLocationSettings() {
        // Opens the device-wide location services screen, which is separate from this app's
        // location permission.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    @Override
    public void openPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI opens the details screen for this app. There the user can grant
        // permissions the system will no longer prompt for.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }


    @Override
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivity(intent);
    }

    @Override
    public void showCustomDialog(DialogViewModel model) {
        // The dialog is created first, and then message, buttons and cancelable are set on it.
        // Each button goes into the slot given by its which-value, so a later button with the same
        // value replaces an earlier one.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder.create();
        dialog.setMessage(model.getMessage());

        for (DialogViewModel.Button button : model.getButtons()) {
            dialog.setButton(button.getWhichButton(), button.getText(), button.getOnClickListener());
        }

        dialog.setCancelable(model.isCancelable());
        dialog.show();
    }
}
