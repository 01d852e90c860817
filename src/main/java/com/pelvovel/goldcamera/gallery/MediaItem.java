/*
 * Wraps one gallery photo or video with two mutable flags: whether it has an audio tag and whether
 * it is selected. Instances are shared between the grid, the view model and the record strip, so a
 * change made in one shows in the others.
 */
package com.pelvovel.goldcamera.gallery;

import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

public class MediaItem {
    private ImageAlbumsUtils.GalleryPhoto photo;
    private boolean audioTagAvailable;
    /**
     * Starts false; only the adapters and clearSelection change it.
     */
    private boolean selected;

    MediaItem(ImageAlbumsUtils.GalleryPhoto photo, boolean audioTagAvailable) {
        this.photo = photo;
        this.audioTagAvailable = audioTagAvailable;
    }

    public ImageAlbumsUtils.GalleryPhoto getPhoto() {
        return photo;
    }

    public boolean isAudioTagAvailable() {
        return audioTagAvailable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAudioTagAvailable(boolean audioTagAvailable) {
        this.audioTagAvailable = audioTagAvailable;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
