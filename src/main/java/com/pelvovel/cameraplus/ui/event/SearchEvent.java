/*
 * Analytics event named search that carries the entered term under search_term.
 */
package com.pelvovel.cameraplus.ui.event;

import android.os.Bundle;

import com.pelvovel.cameraplus.sdk.event.SdkEvent;

public class SearchEvent implements SdkEvent {

    private Bundle bundle;

    public SearchEvent(String searchTerm) {
        bundle = new Bundle();

        bundle.putString("search_term", searchTerm);
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getEventName() {
        return "search";
    }
}
