/*
 * Holds a media item and a callback that receives which of two choices was picked. Both start null
 * and change only through their setters.
 */
package com.pelvovel.goldcamera.gif;

import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;

public class GifPickerViewModel extends ViewModel {

    private MediaItem mediaItem;
    private Callback<Button> callback;

    public Callback<Button> getCallback() {
        return callback;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public void setCallback(Callback<Button> callback) {
        this.callback = callback;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    /**
     * The value passed to the callback's onComplete.
     */
    public enum Button {
        GIF, VIDEO
    }
}
