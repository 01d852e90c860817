/*
 * Describes one place-and-time lookup and carries its outcome to observers through two LiveData
 * objects, one for the resolved location and one for the result. An atomic in-flight flag lets the
 * controller run each request at most once until it is released. isSameRequest decides whether
 * another place-and-time pair is close enough to reuse this request.
 */
package com.pelvovel.cameraplus.sdk.timetravel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimeTravelRequest {
    private long id;
    /**
     * Set only by postResult; both this and success are plain booleans, unlike inFlight.
     */
    private boolean complete;
    private boolean success;
    /**
     * Atomic so two callers of tryAcquire cannot both see it clear; it starts false.
     */
    private AtomicBoolean inFlight;
    private SpaceTimeLocation spaceTimeLocation;
    private MutableLiveData<GeoLocation> geoLocationLiveData;
    private MutableLiveData<TimeTravelResult> resultLiveData;

    public TimeTravelRequest(long id, @NonNull SpaceTimeLocation spaceTimeLocation) {
        this.id = id;
        // Stored by reference, so updateGeoLocation and setDate change the caller's
        // SpaceTimeLocation too.
        this.spaceTimeLocation = spaceTimeLocation;
        geoLocationLiveData = new MutableLiveData<>();
        resultLiveData = new MutableLiveData<>();
        inFlight = new AtomicBoolean();
    }

    // marks the request as running and returns whether it was already running
    boolean tryAcquire() {
        return inFlight.getAndSet(true);
    }

    void release() {
        inFlight.set(false);
    }

    void updateGeoLocation(@NonNull GeoLocation geoLocation) {
        this.spaceTimeLocation.setGeoLocation(geoLocation);
        this.geoLocationLiveData.postValue(geoLocation);
    }

    /**
     * Marks the request complete even for a null result; success then keeps its earlier value
     * instead of being reset.
     */
    void postResult(TimeTravelResult result) {
        complete = true;
        if (result != null) success = result.isSuccess();
        resultLiveData.postValue(result);
    }

    public Date getDate() {
        return spaceTimeLocation.getDate();
    }

    public GeoLocation getGeoLocation() {
        return spaceTimeLocation.getGeoLocation();
    }

    public LiveData<GeoLocation> getGeoLocationLiveData() {
        return geoLocationLiveData;
    }

    public long getId() {
        return id;
    }

    public LiveData<TimeTravelResult> getResult() {
        return resultLiveData;
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return spaceTimeLocation;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Two pairs match when their locations are at most 100 apart by distanceTo and their dates at
     * most 7,200,000 ms apart. A null on both sides counts as zero difference; a null on one side
     * only fails the match.
     */
    public boolean isSameRequest(SpaceTimeLocation spaceTimeLocation) {

        // One above the 100 limit, so a location present on only one side fails the check.
        float calculatedDistance = 101;

        // First calculate the distance between two locations
        GeoLocation newLocation = spaceTimeLocation.getGeoLocation();
        GeoLocation oldLocation = this.spaceTimeLocation.getGeoLocation();
        if (newLocation != null && oldLocation != null) {
            calculatedDistance = spaceTimeLocation.getGeoLocation().getLocation()
                    .distanceTo(this.spaceTimeLocation.getGeoLocation().getLocation());
        } else if (spaceTimeLocation.getGeoLocation() == this.spaceTimeLocation.getGeoLocation()) {
            // when both are null then should return 0 as difference
            calculatedDistance = 0;
        }

        // 7,200,001, one above the two-hour limit, so a date present on only one side fails the
        // check.
        float calculatedTime = 1 + (2 * 3600 * 1000);

        if (spaceTimeLocation.getDate() != null && this.spaceTimeLocation.getDate() != null) {
            calculatedTime = Math.abs(spaceTimeLocation.getDate().getTime()
                    - this.spaceTimeLocation.getDate().getTime());
        } else if (spaceTimeLocation.getDate() == this.spaceTimeLocation.getDate()) {
            // if both are null then should return 0 as difference
            calculatedTime = 0;
        }

        // Example: same location and dates 90 minutes apart give distance 0 and 5,400,000 ms, so
        // this returns true; 121 minutes apart returns false.
        return calculatedDistance <= 100 && calculatedTime <= (2 * 3600 * 1000);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Changes the date used by isSameRequest and by the controller's date comparison.
     */
    public void setDate(Date date) {
        spaceTimeLocation.setDate(date);
    }

}
