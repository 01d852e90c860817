/*
 * Represents one row of the bottom check-in menu, either a real row for a FrameGroup or an empty
 * placeholder. The view model toggles selection through select and deselect, and the row's flags
 * and text come from the group.
 */
package com.pelvovel.goldcamera.checkinmenu;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterestType;
import com.pelvovel.cameraplus.ui.common.FrameGroup;

import java.util.Locale;

public class CheckinMenuCell {

    private FrameGroup frameGroup;
    private boolean placeholder;
    private boolean selected;
    private boolean showPartnerIcon;
    private String subtitle;

    /**
     * A placeholder has no frame group, so getTitle and getIconUrl must not be called on it.
     */
    public CheckinMenuCell() {
        placeholder = true;
    }

    public CheckinMenuCell(FrameGroup frameGroup) {
        this.frameGroup = frameGroup;
        // The partner icon shows when the group has no icon URL of its own, and deselect restores
        // the same rule.
        showPartnerIcon = frameGroup.getIconUrl() == null;
        selected = false;
        // Only LOCATION groups get a subtitle: the distance multiplied by 0.000621371192, printed
        // with two decimals. A distance of 1000 gives 0.621…, so the subtitle is "0.62 miles". US
        // locale keeps the decimal point fixed.
        subtitle = frameGroup.getPoiType() == PointOfInterestType.LOCATION ? String.format(Locale.US, "%.2f miles", frameGroup.getPointOfInterest().getDistance() * 0.000621371192) : null;
    }

    void deselect() {
        showPartnerIcon = frameGroup.getIconUrl() == null;
        selected = false;
    }

    void select() {
        // A selected row always shows the partner icon, whether or not the group has its own icon
        // URL.
        showPartnerIcon = true;
        selected = true;
    }

    public FrameGroup getFrameGroup() {
        return frameGroup;
    }

    public String getIconUrl() {
        return frameGroup.getIconUrl();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return frameGroup.getName();
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isShowPartnerIcon() {
        return showPartnerIcon;
    }
}
