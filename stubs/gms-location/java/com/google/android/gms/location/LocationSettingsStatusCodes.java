// Stand-in for Play services' LocationSettingsStatusCodes (com.google.android.gms.location): the
// status codes SettingsClient fails with.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes {
    /** The user can fix the settings: the exception carries the settings screen to open. */
    public static final int RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED;
    /** The device lacks what the request needs, so no settings change can help. Any code outside
     * CommonStatusCodes' range will do. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 600;

    private LocationSettingsStatusCodes() {
    }
}
