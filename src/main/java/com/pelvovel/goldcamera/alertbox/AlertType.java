package com.pelvovel.goldcamera.alertbox;

/**
 * The alerts the check-in menus can show, at most one at a time (see AlertMonitor for the order).
 */
public enum AlertType {
    /** Check-in or frames slow or failing; callers retry on tap. */
    PoorInternetConnection,
    /** The app may not read the location. */
    LocationPermissionDenied,
    /** Location services are switched off on the device. */
    LocationServicesOff,
    /** Time travel is on but the photo carries no location. */
    NoPhotoLocation,
    /** Frames are still loading. */
    FilterLoading
}
