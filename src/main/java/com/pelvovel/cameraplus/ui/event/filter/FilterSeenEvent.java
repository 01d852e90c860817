/*
 * Builds the view_item payload for one frame item. The payload is a single-element items array
 * whose bundle holds the item's id, name, category fields and, when present, its content type as
 * item_variant.
 */
package com.pelvovel.cameraplus.ui.event.filter;

import android.os.Bundle;
import android.os.Parcelable;

import com.pelvovel.cameraplus.sdk.event.SdkEvent;
import com.pelvovel.cameraplus.ui.common.FrameItem;

public class FilterSeenEvent implements SdkEvent {

    private Bundle bundle;

    public FilterSeenEvent(FrameItem frameItem) {

        bundle = new Bundle();
        Bundle itemBundle = new Bundle();
        itemBundle.putString("item_id", frameItem.getId());
        itemBundle.putString("item_name", frameItem.getName());
        itemBundle.putString("item_category", frameItem.getCategory());
        itemBundle.putString("item_category2", frameItem.getCampaignId());
        itemBundle.putString("item_category4", frameItem.getVenueName());
        itemBundle.putString("item_category5", frameItem.getPlaceName());
        if (frameItem.getContentType() != null) {
            itemBundle.putString("item_variant", frameItem.getContentType().toString());
        }

        // List id, list name and index are added only for an item in a group, both at top level
        // and in the item bundle. A standalone item carries none of them.
        if (frameItem.getFrameGroup() != null) {
            bundle.putString("item_list_id", frameItem.getListId());
            bundle.putString("item_list_name", frameItem.getListName());
            itemBundle.putString("item_list_id", frameItem.getListId());
            itemBundle.putString("item_list_name", frameItem.getListName());
            itemBundle.putLong("index", frameItem.getIndex());
        }

        // The items array has exactly one entry, even for a standalone item.
        bundle.putParcelableArray("items", new Parcelable[] { itemBundle });
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getEventName() {
        return "view_item";
    }
}
