package com.pelvovel.cameraplus.sdk.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Which filters (frame ids, or the fixed ids such as "-101" for an audio tag) were applied to one
 * saved photo or video. previousId links an edited copy to the record of its original.
 */
public class MediaData {
    private String id;
    private String previousId;
    private List<String> filterIds;

    MediaData(String id, List<String> filterIds, String previousId) {
        this.id = id;
        // Copied into a list of our own: callers pass fixed lists such as singletonList, and the
        // audio tag screen adds ids to this one later.
        this.filterIds = filterIds != null ? new ArrayList<>(filterIds) : new ArrayList<>();
        this.previousId = previousId;
    }

    public List<String> getFilterIds() {
        return filterIds;
    }

    public String getId() {
        return id;
    }

    public String getPreviousId() {
        return previousId;
    }
}
