/*
 * Supplies device location from the fused location provider of Google Play services, publishing
 * each fix both to a LiveData and to a cached last-location field. Fixes arrive two ways: a
 * one-shot last-known lookup through requestLastLocation, and continuous updates between
 * requestLocationUpdates and stopLocationUpdates. The listening flag guards continuous updates so
 * the single shared callback is registered at most once. enableLocationSettings checks the same
 * request settings against the device and, when they fail, prompts the user to change them.
 * Location permission is assumed to be held by the caller, as the lint suppressions show.
 */
package com.pelvovel.cameraplus.sdk.location.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelvovel.cameraplus.sdk.location.LocationProvider;

import timber.log.Timber;

public class GoogleLocationProvider implements LocationProvider {
    public final static int LOCATION_INTERVAL = 1000 * 60 * 10;

    private Context context;
    private FusedLocationProviderClient fusedClient;
    /**
     * Written with postValue from both the update callback and the last-location listener, so
     * values may come from any thread and observers receive them on the main thread; quick
     * successive posts can collapse to the latest one.
     */
    private MutableLiveData<Location> locationLiveData;
    private LocationCallback locationCallback;
    /**
     * True between a requestLocationUpdates call and the next stopLocationUpdates call; keeps the
     * shared callback from being registered twice or removed while not registered.
     */
    private boolean listening;
    private Location lastLocation;

    public GoogleLocationProvider(Context context) {
        this.context = context.getApplicationContext();
        fusedClient = LocationServices.getFusedLocationProviderClient(this.context);
        locationLiveData = new MutableLiveData<>();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation is the newest fix in the batch, so earlier fixes in a batched
                // result are dropped.
                lastLocation = locationResult.getLastLocation();
                locationLiveData.postValue(lastLocation);
            }
        };
    }

    /**
     * Creates a high accuracy location request with fixed update intervals.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest request = LocationRequest.create();

        // Intervals are in milliseconds and displacement in metres: updates are wanted every 10 s,
        // never faster than every 5 s, and only after the device has moved at least 50 m.
        request.setInterval(10000);
        request.setFastestInterval(5000);
        request.setSmallestDisplacement(50);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return request;
    }

    /**
     * Called when the last location task completes.
     */
    private OnCompleteListener<Location> onLastLocationTask = task -> {
        // A successful task can still yield null when no fix is known; the previous lastLocation
        // and LiveData value are then left unchanged.
        if (task.isSuccessful() && task.getResult() != null) {
            lastLocation = task.getResult();
            locationLiveData.postValue(lastLocation);
        }
    };

    @Override
    public void enableLocationSettings(Activity activity) {
        LocationRequest locationRequest = createLocationRequest();
        LocationSettingsRequest.Builder locationRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationRequestBuilder.build());

        task.addOnFailureListener(activity, e -> {
            int statusCode = ((ApiException) e).getStatusCode();

            switch (statusCode) {
                // RESOLUTION_REQUIRED means a system dialog can fix the settings; its outcome is
                // delivered back to the activity with request code 0.
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        ResolvableApiException rae = (ResolvableApiException) e;
                        rae.startResolutionForResult(activity, 0);
                    } catch (IntentSender.SendIntentException sie) {
                        Timber.e(sie);
                    }

                    break;
                // When no dialog can fix the settings, the system location settings screen is
                // opened instead; any other failure is ignored, and success needs no action.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public LiveData<Location> getLocation() {
        return locationLiveData;
    }

    @Override
    public boolean isListening() {
        return listening;
    }

    @Override
    public boolean isLocationServiceOn() {
        int locationMode;

        try {
            // A missing setting is treated as mode 0, the off value, so the service counts as on
            // only for a nonzero mode.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Timber.w("Location mode setting not found");
            locationMode = 0;
        }

        return locationMode != 0;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void requestLastLocation() {
        // The result goes to onLastLocationTask, which updates the same state that continuous
        // updates do.
        fusedClient.getLastLocation().addOnCompleteListener(onLastLocationTask);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates() {
        if (!listening) {
            listening = true;
            LocationRequest request = createLocationRequest();
            // Callbacks are delivered on the looper of the thread that calls this.
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
        }
    }

    @Override
    public void stopLocationUpdates() {
        if (listening) {
            listening = false;
            fusedClient.removeLocationUpdates(locationCallback);
        }
    }
}
