/*
 * Connects a Fragment to the SDK's PermissionRequester interface: it opens system settings screens
 * through intents, asks for one runtime permission at a time, reports whether the system wants a
 * rationale shown, and builds alert dialogs from a DialogViewModel. Before each permission request
 * it sets a flag in the "AppIntro" preferences, under a key per permission type, recording that
 * the permission has been asked for. The system delivers each request's answer to the wrapped
 * fragment's onRequestPermissionsResult, tagged with one of the request codes declared here.
 */
package com.pelvovel.goldcamera.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;

public class FragmentPermissionRequester implements PermissionRequester {
    /**
     * Request codes passed with each requestPermissions call; they are distinct so the fragment's
     * result callback can tell which permission type a result answers.
     */
    public static final int LOCATION_PERMISSIONS_CODE = 2;
    public static final int CAMERA_PERMISSIONS_CODE = 4;
    public static final int STORAGE_PERMISSIONS_CODE = 5;
    public static final int AUDIO_PERMISSIONS_CODE = 6;
    public static final int MEDIA_LOCATION_PERMISSIONS_CODE = 7;

    private Fragment fragment;
    private SharedPreferences sharedPreferences;

    /**
     * The preferences are read through getActivity() right away, so the fragment must already be
     * attached to an activity when this is constructed; otherwise that call returns null and
     * construction fails.
     */
    public FragmentPermissionRequester(Fragment fragment) {
        this.fragment = fragment;
        sharedPreferences = fragment.getActivity().getSharedPreferences("AppIntro", Context.MODE_PRIVATE);
    }

    @Override
    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fragment.startActivity(intent);
    }

    @Override
    public void openPermissionSettings() {
        // Opens this app's own details page in system settings, where the user can change a
        // permission the system will no longer prompt for; the package URI selects the app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
        intent.setData(uri);
        fragment.startActivity(intent);
    }

    @Override
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        fragment.startActivity(intent);
    }

    @Override
    public void requestPermission(PermissionType permissionType) {
        // Each case first sets its flag; once true it stays true, and the check only skips a
        // redundant write. A type with no case here records nothing and requests nothing.
        switch(permissionType) {
            case LOCATION:
                if(!sharedPreferences.getBoolean("Location Permission", false)) {
                    sharedPreferences.edit().putBoolean("Location Permission", true).apply();
                }
                fragment.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_PERMISSIONS_CODE);
                break;
            case CAMERA:
                if(!sharedPreferences.getBoolean("Camera Permission", false)) {
                    sharedPreferences.edit().putBoolean("Camera Permission", true).apply();
                }
                fragment.requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSIONS_CODE);
                break;
            case STORAGE:
                if(!sharedPreferences.getBoolean("Storage Permission", false)) {
                    sharedPreferences.edit().putBoolean("Storage Permission", true).apply();
                }
                fragment.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSIONS_CODE);
                break;
            case AUDIO:
                if(!sharedPreferences.getBoolean("Audio Permission", false)) {
                    sharedPreferences.edit().putBoolean("Audio Permission", true).apply();
                }
                fragment.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, AUDIO_PERMISSIONS_CODE);
                break;
            case MEDIA_LOCATION:
                if(!sharedPreferences.getBoolean("Media Location Permission", false)) {
                    sharedPreferences.edit().putBoolean("Media Location Permission", true).apply();
                }
                fragment.requestPermissions(new String[] { Manifest.permission.ACCESS_MEDIA_LOCATION }, MEDIA_LOCATION_PERMISSIONS_CODE);
                break;
        }
    }

    @Override
    public boolean shouldShowPermissionRationale(PermissionType permissionType) {
        switch(permissionType) {
            case LOCATION:
                return fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            case CAMERA:
                return fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            case STORAGE:
                return fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            case AUDIO:
                return fragment.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
            // MEDIA_LOCATION and any other type without a case report false.
            default:
                return false;
        }
    }

    @Override
    public void showCustomDialog(DialogViewModel model) {
        // The dialog is built on the fragment's context, so the fragment must be attached when
        // this is called; each button goes into the slot named by getWhichButton, so two buttons
        // with the same slot leave only the later one.
        AlertDialog dialog = new AlertDialog.Builder(fragment.getContext()).create();
        dialog.setMessage(model.getMessage());
        for(DialogViewModel.Button button : model.getButtons()) {
            dialog.setButton(button.getWhichButton(), button.getText(), button.getOnClickListener());
        }
        // Cancelable decides whether the back key can dismiss the dialog without pressing a
        // button.
        dialog.setCancelable(model.isCancelable());
        dialog.show();
    }
}
