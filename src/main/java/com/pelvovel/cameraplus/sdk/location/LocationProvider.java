package com.pelvovel.cameraplus.sdk.location;

import android.app.Activity;
import android.location.Location;

import androidx.lifecycle.LiveData;

/**
 * Source of device location fixes.
 */
public interface LocationProvider {
    /**
     * Asks the user to turn on the location settings the provider needs.
     */
    void enableLocationSettings(Activity activity);

    Location getLastLocation();

    LiveData<Location> getLocation();

    boolean isListening();

    boolean isLocationServiceOn();

    void requestLastLocation();

    void requestLocationUpdates();

    void stopLocationUpdates();
}
