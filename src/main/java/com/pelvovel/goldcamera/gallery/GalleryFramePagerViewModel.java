/*
 * Extends the shared frame pager view model with a plain landscape-photo flag, which the gallery
 * pager fragment reads.
 */
package com.pelvovel.goldcamera.gallery;

import com.pelvovel.goldcamera.framepager.FramePagerViewModel;

public class GalleryFramePagerViewModel extends FramePagerViewModel {

    private boolean landscapePhoto;

    public boolean isLandscapePhoto() {
        return landscapePhoto;
    }

    public void setLandscapePhoto(boolean landscapePhoto) {
        this.landscapePhoto = landscapePhoto;
    }
}
