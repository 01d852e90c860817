/*
 * Activity-scoped state for the record screen: the media to offer, the current selection and the
 * callback that receives the saved tag path.
 */
package com.pelvovel.cameraplus.ui.audiotag;

import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;

import java.util.List;

public class AudioTagRecordViewModel extends ViewModel {

    /**
     * selectedMediaItems is the adapter's own list, so it reflects row toggles as they happen.
     */
    private List<MediaItem> mediaItems, selectedMediaItems;
    /**
     * May be null; the record screen checks before calling it.
     */
    private Callback<String> audioTagSaveCallback;

    public Callback<String> getAudioTagSaveCallback() {
        return audioTagSaveCallback;
    }

    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public List<MediaItem> getSelectedMediaItems() {
        return selectedMediaItems;
    }

    public void setAudioTagSaveCallback(Callback<String> audioTagSaveCallback) {
        this.audioTagSaveCallback = audioTagSaveCallback;
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    public void setSelectedMediaItems(List<MediaItem> selectedMediaItems) {
        this.selectedMediaItems = selectedMediaItems;
    }
}
