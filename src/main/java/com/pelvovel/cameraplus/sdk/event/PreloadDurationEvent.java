/*
 * Builds a "preload_complete" event with the same bundle keys and computation as CheckinEvent:
 * duration, latitude and longitude only when the location is set, and the summed frame count of
 * all points of interest. For example, POIs with 4 and 1 frames give assets 5.
 */
package com.pelvovel.cameraplus.sdk.event;

import android.os.Bundle;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;

public class PreloadDurationEvent implements SdkEvent {

    private Bundle bundle;

    public PreloadDurationEvent(Checkin checkin, long duration) {
        this.bundle = new Bundle();
        this.bundle.putLong("duration", duration);
        if (checkin.getGeoLocation().isLocationSet()) {
            this.bundle.putDouble("latitude", checkin.getGeoLocation().getLatitude());
            this.bundle.putDouble("longitude", checkin.getGeoLocation().getLongitude());
        }
        int assets = 0;
        for(PointOfInterest next : checkin.getPois()) {
            assets += next.getFrameInfoList().size();
        }
        this.bundle.putInt("assets", assets);
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getEventName() {
        return "preload_complete";
    }
}
