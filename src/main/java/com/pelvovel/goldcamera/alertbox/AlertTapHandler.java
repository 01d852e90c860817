package com.pelvovel.goldcamera.alertbox;

import android.app.Activity;

import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.goldcamera.location.LocationLiveData;

/**
 * The shared action of an alert tap. Poor-connection taps are retried by each screen itself, and
 * loading alerts have no action.
 */
public class AlertTapHandler {

    private final Activity activity;
    private final PermissionRequester permissionRequester;
    private final PermissionChecker permissionChecker;
    private final LocationLiveData location;
    private final Runnable disableTimeTravel;

    public AlertTapHandler(Activity activity, PermissionRequester permissionRequester,
                           PermissionChecker permissionChecker, LocationLiveData location) {
        // Screens without time travel never get the photo-location alert.
        this(activity, permissionRequester, permissionChecker, location, () -> { });
    }

    public AlertTapHandler(Activity activity, PermissionRequester permissionRequester,
                           PermissionChecker permissionChecker, LocationLiveData location,
                           Runnable disableTimeTravel) {
        this.activity = activity;
        this.permissionRequester = permissionRequester;
        this.permissionChecker = permissionChecker;
        this.location = location;
        this.disableTimeTravel = disableTimeTravel;
    }

    public void handleAlert(AlertType alertType) {
        switch (alertType) {
            case LocationPermissionDenied:
                // Once the system prompt was refused for good, only the settings page can grant it.
                if (!permissionChecker.hasPermissionBeenShown(PermissionType.LOCATION)
                        || permissionRequester.shouldShowPermissionRationale(PermissionType.LOCATION)) {
                    permissionRequester.requestPermission(PermissionType.LOCATION);
                } else {
                    permissionRequester.openPermissionSettings();
                }
                break;
            case LocationServicesOff:
                location.enableLocationSettings(activity);
                break;
            case NoPhotoLocation:
                disableTimeTravel.run();
                break;
            default:
                break;
        }
    }
}
