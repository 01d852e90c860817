/*
 * One frame entry inside a FrameGroup, with a key built at construction from the parent sheet's
 * name and location plus the frame id. Most getters delegate to the FrameInfo or climb to the
 * group. getPlaceName, getVenueName, getIndex, getCategory, getCampaignId and getContentType
 * tolerate a null group or FrameInfo. getId, getName, getListId, getListName and
 * getSpaceTimeLocation require them non-null.
 */
package com.pelvovel.cameraplus.ui.common;

import com.pelvovel.cameraplus.sdk.checkin.ContentType;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;

import java.util.Locale;

public class FrameItem {
    private FrameGroup frameGroup;
    private FrameInfo frameInfo;
    private String key;

    public FrameItem(FrameGroup frameGroup, FrameInfo frameInfo) {
        this.frameGroup = frameGroup;
        this.frameInfo = frameInfo;

        key = buildKey();
    }

    private String buildKey() {
        String result = null;
        // Unlike FrameHolder, the key's first field is the sheet's name, not the POI's; it is null
        // if the group, the sheet's location or the FrameInfo is null.
        if (frameGroup != null && frameGroup.getFrameSheet().getSpaceTimeLocation() != null && frameInfo != null) {
            long epochSecond = 0;
            if (frameGroup.getFrameSheet().getSpaceTimeLocation().getDate() != null) {
                // Milliseconds since the epoch from Date.getTime, or 0 without a date; e.g. sheet
                // "Top", id 7, no date, 35.5, 139.25 gives "Top,7,0,35.500000,139.250000".
                epochSecond = frameGroup.getFrameSheet().getSpaceTimeLocation().getDate().getTime();
            }
            result = String.format(
                    Locale.US,
                    "%s,%d,%d,%f,%f",
                    frameGroup.getFrameSheet().getName(),
                    frameInfo.getId(),
                    epochSecond,
                    frameGroup.getFrameSheet().getSpaceTimeLocation().getGeoLocation().getLatitude(),
                    frameGroup.getFrameSheet().getSpaceTimeLocation().getGeoLocation().getLongitude()
            );
        }
        return result;
    }

    public String getCampaignId() {
        String result = null;
        // A campaign id of 0 is treated as absent and yields null rather than "0".
        if (frameInfo != null && frameInfo.getCampaignId() != 0) {
            result = Integer.toString(frameInfo.getCampaignId());
        }
        return result;
    }

    public String getCategory() {
        // Falls back to "00" when the name is null or shorter than two characters; "ab123" gives
        // "ab".
        String result = "00";
        if (frameInfo != null && frameInfo.getName() != null && frameInfo.getName().length() >= 2) {
            result = frameInfo.getName().substring(0, 2);
        }
        return result;
    }

    public ContentType getContentType() {
        if (frameInfo == null) {
            return null;
        }

        return frameInfo.getContentType();
    }

    public FrameGroup getFrameGroup() {
        return frameGroup;
    }

    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    public String getId() {
        return Integer.toString(frameInfo.getId());
    }

    public int getIndex() {
        if (frameGroup != null) {
            // Identity-based position in the group's list, since equals is not overridden; -1 when
            // absent or when there is no group.
            return frameGroup.getFrameItems().indexOf(this);
        }

        return -1;
    }

    public String getKey() {
        return key;
    }

    public String getListId() {
        return frameGroup.getListId();
    }

    public String getListName() {
        return frameGroup.getName();
    }

    public String getName() {
        return frameInfo.getName();
    }

    public String getPlaceName() {
        if (frameGroup == null) {
            return null;
        }

        return frameGroup.getName();
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return frameGroup.getSpaceTimeLocation();
    }

    public String getVenueName() {
        if (frameGroup == null) {
            return null;
        }

        return frameGroup.getVenueName();
    }
}
