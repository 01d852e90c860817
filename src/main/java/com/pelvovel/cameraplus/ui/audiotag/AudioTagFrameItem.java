/*
 * Event payload that stands for the audio tag whenever filter selected and used events are
 * reported; it has a fixed id and name and a new random key for each instance.
 */
package com.pelvovel.cameraplus.ui.audiotag;

import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.cameraplus.ui.common.FrameItem;

public class AudioTagFrameItem extends FrameItem {

    private String key;

    public AudioTagFrameItem() {
        super(null, null);
        // Each new instance gets its own six-character key.
        this.key = StringUtils.createRandomString(6);
    }

    @Override
    public String getId() {
        // Same id that AudioTagFragment writes into a media entity's filter ids.
        return "-101";
    }

    @Override
    public String getName() {
        return "audio_tag";
    }

    @Override
    public String getKey() {
        return key;
    }
}
