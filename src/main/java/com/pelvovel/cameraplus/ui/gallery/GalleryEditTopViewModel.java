/*
 * Carries one listener for top-bar button presses between the components of one activity; Button
 * names the two actions reported through it.
 */
package com.pelvovel.cameraplus.ui.gallery;

import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Listener;

public class GalleryEditTopViewModel extends ViewModel {

    private Listener<Button> clickListener;

    public Listener<Button> getClickListener() {
        return clickListener;
    }

    public void setClickListener(Listener<Button> clickListener) {
        this.clickListener = clickListener;
    }

    public enum Button {
        CANCEL,
        SAVE
    }
}
