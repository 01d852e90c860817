/*
 * Reports whether each permission type is granted right now, and keeps two stored values per type
 * in a private SharedPreferences file: a boolean "shown" flag and an int holding the last recorded
 * grant state. The requesters write the shown flag before each request, and this class only reads
 * it. The recorded state is written only by updatePermissionState, and hasPermissionChanged
 * compares it against a fresh hasPermission check. Until updatePermissionState has run once for a
 * type, hasPermissionChanged reports no change for that type.
 */
package com.pelvovel.cameraplus.sdk.permission;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class AndroidPermissionChecker implements PermissionChecker {
    /**
     * The application context is held rather than the one passed in, so the checker keeps no
     * reference to a short-lived activity or fragment context.
     */
    private Context appContext;
    private SharedPreferences sharedPreferences;

    public AndroidPermissionChecker(Context context) {
        this.appContext = context.getApplicationContext();
        this.sharedPreferences = context.getSharedPreferences(PermissionPreferenceKeys.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True once a requester has issued a request for this type, whatever the user answered; a type
     * that has never been requested reads as false.
     */
    @Override
    public boolean hasPermissionBeenShown(PermissionType type) {
        switch (type) {
            case LOCATION:
                return sharedPreferences.getBoolean(PermissionPreferenceKeys.LOCATION_PERMISSION, false);
            case STORAGE:
                return sharedPreferences.getBoolean(PermissionPreferenceKeys.STORAGE_PERMISSION, false);
            case CAMERA:
                return sharedPreferences.getBoolean(PermissionPreferenceKeys.CAMERA_PERMISSION, false);
            case AUDIO:
                return sharedPreferences.getBoolean(PermissionPreferenceKeys.AUDIO_PERMISSION, false);
            case MEDIA_LOCATION:
                return sharedPreferences.getBoolean(PermissionPreferenceKeys.MEDIA_LOCATION_PERMISSION, false);
            default:
                return false;
        }
    }

    @Override
    public boolean hasPermissionChanged(PermissionType type) {
        // -1 means no state has been recorded. It is also the default for a missing key, so a type
        // never passed to updatePermissionState stays at -1 here.
        int storedState = -1;
        switch (type) {
            case LOCATION:
                storedState = sharedPreferences.getInt(PermissionPreferenceKeys.LOCATION_STATE, -1);
                break;
            case STORAGE:
                storedState = sharedPreferences.getInt(PermissionPreferenceKeys.STORAGE_STATE, -1);
                break;
            case CAMERA:
                storedState = sharedPreferences.getInt(PermissionPreferenceKeys.CAMERA_STATE, -1);
                break;
            case AUDIO:
                storedState = sharedPreferences.getInt(PermissionPreferenceKeys.AUDIO_STATE, -1);
                break;
            case MEDIA_LOCATION:
                storedState = sharedPreferences.getInt(PermissionPreferenceKeys.MEDIA_LOCATION_STATE, -1);
                break;
        }
        if (storedState == -1) {
            return false;
        }
        // A stored 1 means granted at the last update and 0 means denied. For example, stored 0
        // followed by a grant in system settings gives (false) != true, which is true; stored 1
        // while still granted gives false.
        return (storedState == 1) != hasPermission(type);
    }

    @Override
    public void updatePermissionState(PermissionType type) {
        // Writes 1 or 0, so -1 stays free to mean that nothing has been recorded. apply() writes
        // to disk asynchronously, but later reads through the same SharedPreferences see the new
        // value at once.
        int currentState = hasPermission(type) ? 1 : 0;
        switch (type) {
            case LOCATION:
                sharedPreferences.edit().putInt(PermissionPreferenceKeys.LOCATION_STATE, currentState).apply();
                break;
            case STORAGE:
                sharedPreferences.edit().putInt(PermissionPreferenceKeys.STORAGE_STATE, currentState).apply();
                break;
            case CAMERA:
                sharedPreferences.edit().putInt(PermissionPreferenceKeys.CAMERA_STATE, currentState).apply();
                break;
            case AUDIO:
                sharedPreferences.edit().putInt(PermissionPreferenceKeys.AUDIO_STATE, currentState).apply();
                break;
            case MEDIA_LOCATION:
                sharedPreferences.edit().putInt(PermissionPreferenceKeys.MEDIA_LOCATION_STATE, currentState).apply();
                break;
        }
    }

    @Override
    public boolean hasPermission(PermissionType type) {
        switch (type) {
            case LOCATION:
                // Location counts as granted if either the coarse or the fine permission is
                // granted.
                return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            case STORAGE:
                // On API 29 and later the read permission decides storage; on earlier versions the
                // write permission decides it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                }
                return ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            case CAMERA:
                return ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            case AUDIO:
                return ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            case MEDIA_LOCATION:
                return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;
            default:
                return false;
        }
    }
}
