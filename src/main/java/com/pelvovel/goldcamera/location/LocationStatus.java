/*
 * Derives one status from the location permission and the location switch, and publishes it as
 * LiveData. It is checked on construction and again on each onActivityResume(), which also lets
 * the location stream start once the permission exists.
 */
package com.pelvovel.goldcamera.location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;

/**
 * Whether the device location can be used. Permission and the location switch can change while
 * the app is away, so screens re-check on resume.
 */
public class LocationStatus {

    public enum Status { OK, NoPermission, LocationOff }

    private final PermissionChecker permissionChecker;
    private final LocationLiveData location;
    private final MutableLiveData<Status> status = new MutableLiveData<>();

    public LocationStatus(PermissionChecker permissionChecker, LocationLiveData location) {
        this.permissionChecker = permissionChecker;
        this.location = location;
        // Computed now so observers get a value before the first resume.
        update();
    }

    public void onActivityResume() {
        update();
        // Runs after update(); startUpdates() itself checks the permission and for active
        // observers.
        location.startUpdates();
    }

    public LiveData<Status> getStatus() {
        return status;
    }

    private void update() {
        Status current;
        // Permission is checked first, so a device with both no permission and location off
        // reports NoPermission.
        if (!permissionChecker.hasPermission(PermissionType.LOCATION)) {
            current = Status.NoPermission;
        } else if (!location.isLocationServiceOn()) {
            current = Status.LocationOff;
        } else {
            current = Status.OK;
        }
        // Set only on a change, so resuming with the same status does not notify observers again;
        // the initial null always differs.
        if (current != status.getValue()) {
            status.setValue(current);
        }
    }
}
