/*
 * Holds a named group of media items; the list starts empty and is returned directly, so callers
 * add items to it in place.
 */
package com.pelvovel.cameraplus.ui.gallery;

import java.util.ArrayList;
import java.util.List;

public class Album {

    private String albumName;
    private List<MediaItem> mediaItems;

    public Album(String albumName) {
        this.albumName = albumName;
        mediaItems = new ArrayList<>();
    }

    public String getAlbumName() {
        return albumName;
    }

    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }
}
