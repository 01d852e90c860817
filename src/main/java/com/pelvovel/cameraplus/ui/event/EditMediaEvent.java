/*
 * Builds the edit_content analytics payload from a media type and optional MediaData. With data,
 * each filter id becomes its own item bundle, alongside the item id and the previous id under
 * prev_item_id. Without data, only item_id "-1" is written. content_type is the lower-cased enum
 * name in both cases.
 */
package com.pelvovel.cameraplus.ui.event;

import android.os.Bundle;
import android.os.Parcelable;

import com.pelvovel.cameraplus.sdk.event.SdkEvent;
import com.pelvovel.cameraplus.sdk.media.MediaData;

public class EditMediaEvent implements SdkEvent {

    private Bundle bundle;

    public EditMediaEvent(MediaType type, MediaData mediaData) {
        bundle = new Bundle();

        String paramKey = "item_id";
        String paramValue = "-1";

        if (mediaData != null) {
            bundle.putParcelableArray("items", mediaData.getFilterIds().stream().map(id -> {
                Bundle itemIdBundle = new Bundle();
                itemIdBundle.putString("item_id", id);
                return itemIdBundle;
            }).toArray(Parcelable[]::new));

            bundle.putString("item_id", mediaData.getId());

            paramKey = "prev_item_id";
            paramValue = mediaData.getPreviousId();
        }

        // Writes either prev_item_id or the fallback item_id "-1", so a real item_id is not
        // overwritten.
        bundle.putString(paramKey, paramValue);
        bundle.putString("content_type", type.toString().toLowerCase());
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getEventName() {
        return "edit_content";
    }
}
