/*
 * Holds the list of MediaItem objects that the grid activity hands to the record fragment; it
 * keeps the reference it is given rather than a copy.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.lifecycle.ViewModel;

import java.util.List;

public class MediaGridRecordViewModel extends ViewModel {
    private List<MediaItem> mediaItems;

    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }
}
