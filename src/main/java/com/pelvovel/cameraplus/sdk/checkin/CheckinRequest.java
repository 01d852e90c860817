package com.pelvovel.cameraplus.sdk.checkin;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

/**
 * One check-in lookup for a location at a point in time. The result arrives once through
 * getCheckin(); a null value means the lookup failed. The given GeoLocation is stored, not copied,
 * so the address filled in by reverse geocoding shows here.
 */
public class CheckinRequest {
    /**
     * A request is reused for locations within this distance, both inclusive, like
     * TimeTravelRequest.
     */
    private static final float SIMILAR_DISTANCE_METERS = 100;
    /**
     * ...and made within this time of it, so a user who stays put still gets a fresh check-in
     * every 10 minutes.
     */
    private static final long SIMILAR_TIME_MILLIS = 10 * 60 * 1000;

    private final GeoLocation geoLocation;
    private final long timeMillis;
    private final MutableLiveData<Checkin> checkin;
    private final Handler mainHandler;
    private volatile boolean complete;

    public CheckinRequest(GeoLocation geoLocation, long timeMillis) {
        this.geoLocation = geoLocation;
        this.timeMillis = timeMillis;
        checkin = new MutableLiveData<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called from worker threads. The flag and the value change together on the main thread, so
     * anyone who sees the request complete also sees its value, and observers already see it
     * complete when the value reaches them.
     */
    public void complete(Checkin result) {
        mainHandler.post(() -> {
            complete = true;
            checkin.setValue(result);
        });
    }

    public LiveData<Checkin> getCheckin() {
        return checkin;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Similar when made within 10 minutes of this request and either both lack coordinates or both
     * have them and lie within 100 m of each other.
     */
    public boolean isSimilarRequest(GeoLocation location, long timeMillis) {
        if (Math.abs(timeMillis - this.timeMillis) > SIMILAR_TIME_MILLIS) {
            return false;
        }
        if (location.isLocationSet() != geoLocation.isLocationSet()) {
            return false;
        }
        return !location.isLocationSet()
                || location.getLocation().distanceTo(geoLocation.getLocation()) <= SIMILAR_DISTANCE_METERS;
    }
}
