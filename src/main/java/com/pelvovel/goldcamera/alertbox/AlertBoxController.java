/*
 * Maps each alert type the monitor publishes to an AlertBox holding its title, colour, icon name
 * and text. Because the mapping goes through Transformations.map, a new box is built each time the
 * monitor's value changes while the returned LiveData has an active observer.
 */
package com.pelvovel.goldcamera.alertbox;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

/**
 * Turns the monitor's alert type into the box the menus show. A null box means no alert.
 */
public class AlertBoxController {

    private final Context context;
    private final LiveData<AlertBox> alertBox;

    public AlertBoxController(Context context, AlertMonitor alertMonitor) {
        this.context = context;
        // Context is assigned first because createAlertBox reads it. Each new value from the
        // monitor is passed through createAlertBox on the main thread.
        alertBox = Transformations.map(alertMonitor.getAlertType(), this::createAlertBox);
    }

    public LiveData<AlertBox> getAlertBox() {
        return alertBox;
    }

    private AlertBox createAlertBox(AlertType alertType) {
        if (alertType == null) {
            return null;
        }
        // The four problem alerts all use this orange and the "ic_error" icon. Only the loading
        // case uses white and "ic_loading".
        int warning = ContextCompat.getColor(context, android.R.color.holo_orange_light);
        switch (alertType) {
            case PoorInternetConnection:
                return new AlertBox(alertType, "Poor internet connection", warning, "ic_error",
                        "Filters are taking long to load. Tap here to try again.");
            case LocationPermissionDenied:
                return new AlertBox(alertType, "Location access is off", warning, "ic_error",
                        "Tap here to allow location access and get filters for where you are.");
            case LocationServicesOff:
                return new AlertBox(alertType, "Location services are off", warning, "ic_error",
                        "Tap here to turn on location and get filters for where you are.");
            case NoPhotoLocation:
                return new AlertBox(alertType, "This photo has no location", warning, "ic_error",
                        "Tap here to turn off Time Travel and see filters for where you are now.");
            // Of the enum's constants, only FilterLoading reaches this branch.
            default:
                return new AlertBox(alertType, "Loading filters",
                        ContextCompat.getColor(context, android.R.color.white), "ic_loading",
                        "Finding filters for this place…");
        }
    }
}
