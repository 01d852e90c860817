/*
 * Analytics event view_search_results carrying the term under search_term, shaped the same way as
 * the search event.
 */
package com.pelvovel.cameraplus.ui.event;

import android.os.Bundle;

import com.pelvovel.cameraplus.sdk.event.SdkEvent;

public class ViewSearchEvent implements SdkEvent {

    private Bundle bundle;

    public ViewSearchEvent(String searchTerm) {
        bundle = new Bundle();

        bundle.putString("search_term", searchTerm);
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getEventName() {
        return "view_search_results";
    }
}
