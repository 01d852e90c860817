/*
 * Holds the listener for the preview top bar's button taps; it is a plain field and may be null.
 */
package com.pelvovel.cameraplus.ui.gallery;

import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Listener;

public class GalleryPreviewTopViewModel extends ViewModel {
    private Listener<Button> clickListener;

    public enum Button {
        BACK,
        LIBRARY,
        INFO
    }

    public Listener<Button> getClickListener() {
        return clickListener;
    }

    public void setClickListener(Listener<Button> clickListener) {
        this.clickListener = clickListener;
    }
}
