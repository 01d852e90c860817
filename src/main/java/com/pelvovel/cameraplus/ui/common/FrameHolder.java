/*
 * Abstract base that ties a POI, a FrameInfo and a SpaceTimeLocation together and computes a
 * string key once at construction. Subclasses decide content equality through areContentsTheSame.
 */
package com.pelvovel.cameraplus.ui.common;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;

import java.util.Locale;

public abstract class FrameHolder {
    private String key;
    private PointOfInterest poi;
    private FrameInfo frameInfo;
    private SpaceTimeLocation spaceTimeLocation;

    public FrameHolder(PointOfInterest poi, FrameInfo frameInfo, SpaceTimeLocation spaceTimeLocation) {
        this.poi = poi;
        this.frameInfo = frameInfo;
        this.spaceTimeLocation = spaceTimeLocation;
        // Computed only here, so later changes to the referenced objects never refresh it; it is
        // null if any of the three inputs is null.
        key = buildKey();
    }

    private String buildKey() {
        String result = null;
        if (poi != null && spaceTimeLocation != null && frameInfo != null) {
            long epochSecond = 0;
            if (spaceTimeLocation.getDate() != null) {
                // Holds Date.getTime, which is milliseconds since the epoch, or 0 when the date is
                // null.
                epochSecond = spaceTimeLocation.getDate().getTime();
            }
            // Locale.US keeps a period as the decimal mark, and %f prints six decimals, e.g.
            // "Cafe,7,0,35.500000,139.250000".
            result = String.format(
                    Locale.US,
                    "%s,%d,%d,%f,%f",
                    poi.getName(),
                    frameInfo.getId(),
                    epochSecond,
                    spaceTimeLocation.getGeoLocation().getLatitude(),
                    spaceTimeLocation.getGeoLocation().getLongitude()
            );
        }
        return result;
    }

    public abstract boolean areContentsTheSame(FrameHolder other);

    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    public String getKey() {
        return key;
    }

    public PointOfInterest getPoi() {
        return poi;
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return spaceTimeLocation;
    }
}
