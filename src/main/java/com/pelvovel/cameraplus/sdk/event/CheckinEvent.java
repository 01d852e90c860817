/*
 * Builds a "checkin_complete" event whose bundle is filled once in the constructor with the
 * duration, the coordinates when known, and the total frame count across the checkin's points of
 * interest.
 */
package com.pelvovel.cameraplus.sdk.event;

import android.os.Bundle;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;

public class CheckinEvent implements SdkEvent {

    private Bundle bundle;

    public CheckinEvent(Checkin checkin, long duration) {
        this.bundle = new Bundle();
        this.bundle.putLong("duration", duration);
        // When no location is set, the latitude and longitude keys are left out entirely rather
        // than stored as zero.
        if (checkin.getGeoLocation().isLocationSet()) {
            this.bundle.putDouble("latitude", checkin.getGeoLocation().getLatitude());
            this.bundle.putDouble("longitude", checkin.getGeoLocation().getLongitude());
        }
        // Sums frames over all POIs. For example, POIs with 3 and 2 frames give 5, and no POIs
        // gives 0.
        int assets = 0;
        for(PointOfInterest next : checkin.getPois()) {
            assets += next.getFrameInfoList().size();
        }
        this.bundle.putInt("assets", assets);
    }

    @Override
    public Bundle getBundle() {
        // Returns the same bundle every time, so a caller's changes show up in later reads.
        return bundle;
    }

    @Override
    public String getEventName() {
        return "checkin_complete";
    }
}
