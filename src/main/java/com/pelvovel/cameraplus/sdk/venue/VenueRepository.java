package com.pelvovel.cameraplus.sdk.venue;

import android.content.Context;

/**
 * Venues reach the app inside checkins (points of interest), so there is nothing to load or keep
 * here; the platform only creates one.
 */
public class VenueRepository {

    public VenueRepository(Context context) {
    }
}
