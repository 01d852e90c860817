// Stand-in for Play services' LocationCallback (com.google.android.gms.location): receives the
// fixes FusedLocationProviderClient gets from Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
