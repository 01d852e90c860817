package com.pelvovel.goldcamera.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import androidx.lifecycle.MediatorLiveData;

import com.pelvovel.cameraplus.sdk.location.google.GoogleLocationProvider;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;

/**
 * The device location, from the fused provider. Updates run only while someone observes and the
 * location permission is granted.
 */
public class LocationLiveData extends MediatorLiveData<Location> {

    private final GoogleLocationProvider provider;
    private final PermissionChecker permissionChecker;

    public LocationLiveData(Context context, PermissionChecker permissionChecker) {
        this.provider = new GoogleLocationProvider(context);
        this.permissionChecker = permissionChecker;
        addSource(provider.getLocation(), this::setValue);
    }

    @Override
    protected void onActive() {
        super.onActive();
        startUpdates();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        provider.stopLocationUpdates();
    }

    /**
     * Also called on resume, because the permission may have been granted since the observers
     * came.
     */
    void startUpdates() {
        if (hasActiveObservers() && !provider.isListening()
                && permissionChecker.hasPermission(PermissionType.LOCATION)) {
            provider.requestLastLocation();
            provider.requestLocationUpdates();
        }
    }

    boolean isLocationServiceOn() {
        return provider.isLocationServiceOn();
    }

    /**
     * Asks the user to switch location on, in place where possible, else in the system settings.
     */
    public void enableLocationSettings(Activity activity) {
        provider.enableLocationSettings(activity);
    }
}
