/*
 * Builds the view_item_list payload for either a frame group or a frame sheet. For a group, each
 * frame item becomes an item bundle with its id, name, category fields, optional variant, and the
 * group's list id and name. For a sheet, each group becomes an item holding only its name, the
 * sheet's list fields and its index. List id and name appear both at top level and inside every
 * item.
 */
package com.pelvovel.cameraplus.ui.event.filter;

import android.os.Bundle;
import android.os.Parcelable;

import com.pelvovel.cameraplus.sdk.event.SdkEvent;
import com.pelvovel.cameraplus.ui.common.FrameGroup;
import com.pelvovel.cameraplus.ui.common.FrameSheet;

public class FilterCategorySeenEvent implements SdkEvent {

    private Bundle bundle;

    public FilterCategorySeenEvent(FrameGroup frameGroup) {
        bundle = new Bundle();
        // Only the group form writes a top-level index; the sheet form leaves it absent.
        bundle.putLong("index", frameGroup.getIndex());
        bundle.putString("item_list_id", frameGroup.getListId());
        bundle.putString("item_list_name", frameGroup.getName());
        bundle.putParcelableArray("items",
                frameGroup.getFrameItems().stream().map(frameItem -> {
                    Bundle itemBundle = new Bundle();
                    itemBundle.putString("item_id", frameItem.getId());
                    itemBundle.putString("item_name", frameItem.getName());
                    itemBundle.putString("item_category", frameItem.getCategory());
                    // Keys jump from item_category2 to item_category4, so nothing is written under
                    // item_category3.
                    itemBundle.putString("item_category2", frameItem.getCampaignId());
                    itemBundle.putString("item_category4", frameItem.getVenueName());
                    itemBundle.putString("item_category5", frameItem.getPlaceName());
                    // item_variant is left out rather than written as null when there is no
                    // content type.
                    if (frameItem.getContentType() != null) {
                        itemBundle.putString("item_variant", frameItem.getContentType().toString());
                    }
                    itemBundle.putString("item_list_id", frameGroup.getListId());
                    itemBundle.putString("item_list_name", frameGroup.getName());
                    // The item's own index, while the top-level index is the group's.
                    itemBundle.putLong("index", frameItem.getIndex());
                    return itemBundle;
                }).toArray(Parcelable[]::new));
    }

    public FilterCategorySeenEvent(FrameSheet frameSheet) {
        bundle = new Bundle();
        bundle.putString("item_list_id", frameSheet.getId());
        bundle.putString("item_list_name", frameSheet.getName());
        bundle.putParcelableArray("items",
                frameSheet.getGroups().stream().map(frameGroup -> {
                    Bundle itemBundle = new Bundle();
                    itemBundle.putString("item_name", frameGroup.getName());
                    itemBundle.putString("item_list_id", frameSheet.getId());
                    itemBundle.putString("item_list_name", frameSheet.getName());
                    // Each group's index is used, and the sheet itself gets no top-level index.
                    itemBundle.putLong("index", frameGroup.getIndex());
                    return itemBundle;
        }).toArray(Parcelable[]::new));
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getEventName() {
        return "view_item_list";
    }
}
