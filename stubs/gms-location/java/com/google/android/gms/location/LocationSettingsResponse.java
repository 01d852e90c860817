// Stand-in for Play services' LocationSettingsResponse (com.google.android.gms.location): the
// answer SettingsClient gives when the settings already meet the requests.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
