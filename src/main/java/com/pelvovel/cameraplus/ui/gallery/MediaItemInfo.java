/*
 * Pairs a media item with an orientation flag, which the viewer fragment sets to true when the
 * decoded image is wider than tall; isLandscapePhoto returns that flag.
 */
package com.pelvovel.cameraplus.ui.gallery;

public class MediaItemInfo {
    private MediaItem mediaItem;
    private boolean portrait;

    public MediaItemInfo(MediaItem mediaItem, boolean portrait) {
        this.mediaItem = mediaItem;
        this.portrait = portrait;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public boolean isLandscapePhoto() {
        return portrait;
    }
}
