package com.pelvovel.cameraplus.sdk.common;

import java.util.Date;
import java.util.TimeZone;

/**
 * Knows where and when "now" is: the location of the latest successful checkin, the current time
 * and the device time zone.
 */
public class TimeController {
    private GeoLocation geoLocation = new GeoLocation();

    /**
     * A new SpaceTimeLocation on each call, so its date is the time of the call.
     */
    public synchronized SpaceTimeLocation getCurrentSpaceTimeLocation() {
        return new SpaceTimeLocation(geoLocation, new Date(), TimeZone.getDefault());
    }

    public synchronized void updateLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }
}
