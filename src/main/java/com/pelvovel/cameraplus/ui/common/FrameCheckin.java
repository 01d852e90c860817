/*
 * Top of a three-level tree: a check-in and its SpaceTimeLocation own a list of FrameSheets, and
 * each sheet owns FrameGroups that own FrameItems. The list starts empty and nothing here adds to
 * it; the getter hands out the live list itself, which FrameSheet.getId also searches.
 */
package com.pelvovel.cameraplus.ui.common;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;

import java.util.ArrayList;
import java.util.List;

public class FrameCheckin {
    private Checkin checkin;
    private List<FrameSheet> frameSheets;
    private SpaceTimeLocation spaceTimeLocation;

    public FrameCheckin(Checkin checkin, SpaceTimeLocation spaceTimeLocation) {
        this.checkin = checkin;
        this.spaceTimeLocation = spaceTimeLocation;
        frameSheets = new ArrayList<>();
    }

    public Checkin getCheckin() {
        return checkin;
    }

    public List<FrameSheet> getFrameSheets() {
        return frameSheets;
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return spaceTimeLocation;
    }
}
