/*
 * Wraps one PointOfInterest within a FrameSheet and builds a FrameItem for each FrameInfo of that
 * POI at construction. Name, icon, type and venue come from the POI, while location, siblings and
 * position come from the parent sheet. The group must therefore already be in that sheet's list
 * for getIndex and getListId to be meaningful.
 */
package com.pelvovel.cameraplus.ui.common;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterestType;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FrameGroup {
    private FrameSheet frameSheet;
    private PointOfInterest pointOfInterest;

    private List<FrameItem> frameItems;

    public FrameGroup(FrameSheet frameSheet, PointOfInterest pointOfInterest) {
        this.frameSheet = frameSheet;
        this.pointOfInterest = pointOfInterest;
        // frameSheet is assigned before the items are built because each FrameItem reads the
        // sheet's name and location to form its key.
        frameItems = new ArrayList<>();
        for (FrameInfo frameInfo : pointOfInterest.getFrameInfoList()) {
            frameItems.add(new FrameItem(this, frameInfo));
        }
    }

    public List<FrameItem> getFrameItems() {
        return frameItems;
    }

    public FrameSheet getFrameSheet() {
        return frameSheet;
    }

    public String getIconUrl() {
        return pointOfInterest.getIconUrl();
    }

    public long getIndex() {
        // indexOf matches by identity, since equals is not overridden; a group missing from its
        // sheet yields -1.
        return frameSheet.getGroups().indexOf(this);
    }

    public String getListId() {
        // For example, sheet "Food" at index 2 gives "Food2".
        return String.format(Locale.US, "%s%d", frameSheet.getName(), getIndex());
    }

    public String getName() {
        return pointOfInterest.getName();
    }

    public PointOfInterestType getPoiType() {
        return pointOfInterest.getPoiType();
    }

    public PointOfInterest getPointOfInterest() {
        return pointOfInterest;
    }

    public List<FrameGroup> getSiblings() {
        return frameSheet.getGroups();
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return frameSheet.getSpaceTimeLocation();
    }

    public String getVenueName() {
        return pointOfInterest.getVenueName();
    }
}
