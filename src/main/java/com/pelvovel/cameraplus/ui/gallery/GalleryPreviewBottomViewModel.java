/*
 * Connects the preview's bottom bar to its host: the host publishes the current media type and
 * installs a click listener, and the bar reads both.
 */
package com.pelvovel.cameraplus.ui.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Listener;

public class GalleryPreviewBottomViewModel extends ViewModel {
    private MutableLiveData<MediaItem.Type> mediaType = new MutableLiveData<>();

    /**
     * Plain field, not LiveData; when null, the bar drops clicks.
     */
    private Listener<Button> clickListener;

    public enum Button {
        EDIT,
        SHARE,
        DELETE
    }

    public Listener<Button> getClickListener() {
        return clickListener;
    }

    public LiveData<MediaItem.Type> getMediaType() {
        return mediaType;
    }

    public void setClickListener(Listener<Button> clickListener) {
        this.clickListener = clickListener;
    }

    public void setMediaType(MediaItem.Type mediaType) {
        // setValue must run on the main thread.
        this.mediaType.setValue(mediaType);
    }
}
