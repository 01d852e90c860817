/*
 * Fills a GeoLocation's address, city, state and country from its coordinates on one background
 * thread. It tries, in order, a 16-entry LRU cache, then the platform Geocoder when the device has
 * one, then a remote ReverseGeocodeRequest through the client. Only results with location info set
 * are cached. The listener gets at most one SUCCESS or ERROR update: from the executor thread for
 * cache and local hits, or from the client's callback for remote results.
 */
package com.pelvovel.cameraplus.sdk.location.google;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.LruCache;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.ReverseGeocodeRequest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.location.ReverseGeocoder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class GoogleReverseGeocoder implements ReverseGeocoder {
    private Geocoder geocoder;
    private CameraPlusClient client;
    /**
     * Keyed by the requested GeoLocation, so whether a lookup hits depends on GeoLocation's equals
     * and hashCode.
     */
    private LruCache<GeoLocation, GeoLocation> cache;
    private Executor executor;

    public GoogleReverseGeocoder(Context context, CameraPlusClient client) {
        this.client = client;

        // Left null when no geocoder backend exists, which sends every cache miss straight to the
        // remote request.
        if (Geocoder.isPresent()) {
            geocoder = new Geocoder(context);
        }

        cache = new LruCache<>(16);
        executor = Executors.newSingleThreadExecutor();
    }

    private void onRemoteGeocodeResult(GeoLocation location, Resource.Listener<GeoLocation> listener, Resource<GeoLocation> remoteResult) {
        Resource<GeoLocation> result;

        if (remoteResult.getStatus() == Resource.Status.SUCCESS) {
            GeoLocation remoteGeoLocation = remoteResult.getData();
            // The request's coordinates are copied onto the remote result before it is cached or
            // returned.
            remoteGeoLocation.setLocation(location.getLocation());

            if (remoteGeoLocation.isLocationInfoSet()) {
                cache.put(location, remoteGeoLocation);
            }

            result = Resource.createSuccess(remoteGeoLocation, "200");
        } else if (remoteResult.getStatus() == Resource.Status.ERROR) {
            // The error carries the original location so the caller still has its coordinates.
            result = Resource.createError("404", "Could not find address.", location);
        } else {
            // Any other status never reaches the listener.
            return;
        }

        listener.onUpdate(result);
    }

    private void geocodeLocation(GeoLocation geoLocation, Resource.Listener<GeoLocation> listener) {
        GeoLocation cachedLocation = cache.get(geoLocation);
        Resource<GeoLocation> result;

        if (cachedLocation == null) {
            if (geocoder != null) {
                try {
                    // getFromLocation blocks on I/O, which is why reverseGeocode runs this on the
                    // executor; at most one address is requested.
                    List<Address> addresses = geocoder.getFromLocation(geoLocation.getLatitude(), geoLocation.getLongitude(), 1);

                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        StringBuilder addressBuilder = new StringBuilder();

                        // getMaxAddressLineIndex is -1 when there are no lines, so the inclusive
                        // bound skips the loop; two lines A and B give "A\nB\n".
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressBuilder.append(address.getAddressLine(i)).append("\n");
                        }

                        // These fields are written onto the caller's own GeoLocation, which is
                        // then stored as both key and value below.
                        geoLocation.setAddress(addressBuilder.toString());
                        geoLocation.setCity(address.getLocality());
                        geoLocation.setState(address.getAdminArea());
                        geoLocation.setCountry(address.getCountryName());
                    }
                } catch (IOException e) {
                    // A failed lookup leaves the info unset, so control falls through to the
                    // remote request.
                    Timber.e(e);
                }
            }

            if (geoLocation.isLocationInfoSet()) {
                cache.put(geoLocation, geoLocation);
                result = Resource.createSuccess(geoLocation, "200");
            } else {
                // Make network request when the local geocoder fails.
                client.processRequest(new ReverseGeocodeRequest(geoLocation.getLatitude(), geoLocation.getLongitude()),
                        networkResult -> onRemoteGeocodeResult(geoLocation, listener, networkResult));

                return;
            }
        } else {
            result = Resource.createSuccess(cachedLocation, "200");
        }

        listener.onUpdate(result);
    }

    @Override
    public void reverseGeocode(GeoLocation location, Resource.Listener<GeoLocation> listener) {
        // The single-thread executor runs requests one at a time in submission order.
        executor.execute(() -> geocodeLocation(location, listener));
    }
}
