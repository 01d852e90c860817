/*
 * Represents the date stamp as a frame item with a fixed id and name, and a six-character random
 * key created once per instance.
 */
package com.pelvovel.cameraplus.ui.datestamp;

import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.cameraplus.ui.common.FrameItem;
import com.pelvovel.cameraplus.ui.event.StaticItemID;

public class DateStampFrameItem extends FrameItem {

    private String randomKey;

    public DateStampFrameItem() {
        super(null, null);
        // Each instance draws its own key, so separate date-stamp items normally differ by key.
        randomKey = StringUtils.createRandomString(6);
    }

    @Override
    public String getId() { return StaticItemID.DATE_STAMP; }

    @Override
    public String getKey() {
        return randomKey;
    }

    @Override
    public String getName() { return "date_stamp"; }
}
