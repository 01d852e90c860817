/*
 * One named sheet of a FrameCheckin: it builds a FrameGroup for each POI in list order and reads
 * its location from the owning check-in. getId combines the name with this sheet's position in
 * that check-in's list, e.g. "Nearby" at index 0 gives "Nearby0".
 */
package com.pelvovel.cameraplus.ui.common;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FrameSheet {
    private FrameCheckin frameCheckin;
    private List<FrameGroup> groups;
    private String name;

    public FrameSheet(FrameCheckin frameCheckin, String name, List<PointOfInterest> pois) {
        this.frameCheckin = frameCheckin;
        // frameCheckin and name are set before the groups are built, since each FrameItem key
        // reads both through this sheet.
        this.name = name;
        groups = new ArrayList<>();
        for (PointOfInterest poi : pois) {
            groups.add(new FrameGroup(this, poi));
        }
    }

    public List<FrameGroup> getGroups() {
        return groups;
    }

    public String getId() {
        return String.format(Locale.US, "%s%d", name, frameCheckin.getFrameSheets().indexOf(this));
    }

    public String getName() {
        return name;
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return frameCheckin.getSpaceTimeLocation();
    }
}
