package com.pelvovel.cameraplus.sdk.location;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * Resolves coordinates to address, city, state and country.
 */
public interface ReverseGeocoder {
    void reverseGeocode(GeoLocation location, Resource.Listener<GeoLocation> listener);
}
