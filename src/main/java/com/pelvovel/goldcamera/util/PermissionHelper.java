/*
 * Static helpers around Android runtime permissions. They check which permissions are missing,
 * request them under a caller-chosen request code, and show dialogs that either ask for a single
 * permission again or send the user to the app's system settings page. The int constants let the
 * activity's permission-result callback tell requests apart, and the string constants alias the
 * platform permission names. Each request's outcome arrives later in the activity's
 * onRequestPermissionsResult, never as a return value of these methods.
 */
package com.pelvovel.goldcamera.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Each request code is a distinct value from 1 to 6, so the result callback can tell which
     * request answered.
     */
    public static final int REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_GPS = 2;
    public static final int REQUEST_SMS = 3;
    public static final int REQUEST_CAMERA = 4;
    public static final int REQUEST_STORAGE = 5;
    public static final int REQUEST_AUDIO = 6;

    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String ACCESS_NETWORK_STATE = Manifest.permission.ACCESS_NETWORK_STATE;
    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String SEND_SMS = Manifest.permission.SEND_SMS;
    public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Collects each listed permission that is not yet granted and asks for all of them in one
     * system request. If every one is already granted, nothing is requested and no result callback
     * follows. Example: with CAMERA granted and RECORD_AUDIO not, only RECORD_AUDIO is requested
     * under requestCode.
     */
    public static void chcekMultiplePermissions(Activity activity, Context context, int requestCode, ArrayList<String> permissionsList) {

        List<String> permissionsNeeded = new ArrayList<String>();

        for (String permissionTag : permissionsList) {
            addIfNotGranted(activity, permissionsNeeded, permissionTag);
        }

        if (permissionsNeeded.size() > 0) {
            // The array is sized to the list, so toArray fills it in place.
            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestCode);
        }
    }

    private static void addIfNotGranted(Activity activity, List<String> permissionsNeeded, String permission) {
        // A permission listed twice and not granted is added twice, so it appears twice in the
        // request array.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(permission);
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
    }

    /**
     * Shows a dialog whose single button asks again for the one permission under the given request
     * code.
     */
    public static void showCustomDialogFor(final Activity activity, final int requestCode, final String permission, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CHOOSE AGAIN",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        dialog.dismiss();
                    }
                });

        // Because the dialog is not cancelable, back presses and outside taps cannot close it, so
        // the button is the only way out.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public static void showSettingDialog(final Activity activity, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Open settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's page in system settings, addressed by a package: URI
                        // built from the activity's own package name, where the user can change
                        // its permissions by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Returns true only if RECORD_AUDIO is already granted. Otherwise it starts a request under
     * REQUEST_AUDIO and returns false, so the caller has to continue from the permission-result
     * callback.
     */
    public static boolean checkAudioPermission(Activity activity) {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestAudioPermission(activity);
            return false;
        }
    }

    public static void requestAudioPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
    }

    /**
     * Unlike the other dialogs, this one stays cancelable, so okListener may never run if the user
     * dismisses it.
     */
    public static void showMessageOK(Activity activity, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * Requests the single permission under requestCode only when it is not granted; if it is
     * already granted the method does nothing.
     */
    public static void checkPermission(Activity activity, Context context, int requestCode, String permission, String permission_denied_msg) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * Asks before leaving the app. Settings opens this app's details page, and Cancel only closes
     * the dialog.
     */
    public static void showSettingAlertPermission(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("To use video, the app needs to access your video camera. Do you want to enable video?");
        builder.setPositiveButton("Settings", (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });
        builder.show();
    }
}
