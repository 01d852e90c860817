/*
 * Builds the share analytics payload: the share method, the content type and, when MediaData
 * exists, one representative item id, an fft flag, and the current and previous media ids.
 */
package com.pelvovel.cameraplus.ui.event;

import android.os.Bundle;

import com.pelvovel.cameraplus.sdk.event.SdkEvent;
import com.pelvovel.cameraplus.sdk.media.MediaData;

public class ShareEvent implements SdkEvent {

    private Bundle bundle;

    public ShareEvent(String method, MediaData mediaData, MediaType type) {
        bundle = new Bundle();

        if (mediaData != null) {
            String itemName = StaticItemID.NONE;
            boolean freeFormText = false;

            // item_id takes the first filter id that is not free-form text, while free-form text
            // only sets fft. Example: ids [-102, 7, 9] give item_id 7 and fft 1. An empty list
            // keeps -99 and fft 0.
            for (String category : mediaData.getFilterIds()) {

                if (category.equals(StaticItemID.FREE_FORM_TEXT)) {
                    freeFormText = true;
                } else {
                    if (itemName.equals(StaticItemID.NONE)) {
                        itemName = category;
                    }
                }
            }
            bundle.putString("item_id", itemName);

            if (freeFormText) {
                bundle.putInt("fft", 1);
            } else {
                bundle.putInt("fft", 0);
            }

            bundle.putString("media_id", mediaData.getId());
            bundle.putString("prev_media_id", mediaData.getPreviousId());

        } else {
            // Without media data, neither fft nor the media ids are written.
            bundle.putString("item_id", StaticItemID.NONE);
        }

        bundle.putString("method", method);
        // type must be non-null, since it is dereferenced here.
        bundle.putString("content_type", type.toString().toLowerCase());
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getEventName() {
        return "share";
    }
}
