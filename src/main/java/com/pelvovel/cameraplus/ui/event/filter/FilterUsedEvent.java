/*
 * Builds the select_content payload for the frame items applied to a media item. The list is
 * reduced to one item id and an fft flag, then media ids and the content type are added.
 * frameItems and mediaType must be non-null, since both are dereferenced.
 */
package com.pelvovel.cameraplus.ui.event.filter;

import android.os.Bundle;

import com.pelvovel.cameraplus.sdk.event.SdkEvent;
import com.pelvovel.cameraplus.sdk.media.MediaData;
import com.pelvovel.cameraplus.ui.common.FrameItem;
import com.pelvovel.cameraplus.ui.event.MediaType;
import com.pelvovel.cameraplus.ui.event.StaticItemID;

import java.util.List;

public class FilterUsedEvent implements SdkEvent {

    private Bundle bundle;

    public FilterUsedEvent(List<FrameItem> frameItems, MediaType mediaType, MediaData mediaData) {

        bundle = new Bundle();

        String itemName = StaticItemID.NONE;
        boolean freeFormText = false;

        // item_id is the first id that is not free-form text. Example: ids [-102, 12, 30] give
        // item_id 12 and fft 1. Only free-form text gives -99 and fft 1, and an empty list gives
        // -99 and fft 0.
        for (FrameItem frameItem : frameItems) {

            if (frameItem.getId().equals(StaticItemID.FREE_FORM_TEXT)) {
                freeFormText = true;
            } else {
                if (itemName.equals(StaticItemID.NONE)) {
                    itemName = frameItem.getId();
                }
            }
        }
        bundle.putString("item_id", itemName);

        if (freeFormText) {
            bundle.putInt("fft", 1);
        } else {
            bundle.putInt("fft", 0);
        }

        if (mediaData != null) {
            bundle.putString("media_id", mediaData.getId());
            bundle.putString("prev_media_id", mediaData.getPreviousId());
        } else {
            // Missing media data writes media_id "-1" and leaves prev_media_id out.
            bundle.putString("media_id", "-1");
        }

        bundle.putString("content_type", mediaType.toString().toLowerCase());
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getEventName() {
        return "select_content";
    }
}
