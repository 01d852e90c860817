/*
 * Shares gallery state between fragments and the hosting activity: the media list, the
 * multi-select flag and the picked item as LiveData, plus a plain multi-select list.
 */
package com.pelvovel.cameraplus.ui.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class GalleryListViewModel extends ViewModel {
    private MutableLiveData<List<MediaItem>> mediaItems = new MutableLiveData<>();
    private MutableLiveData<MediaItem> selectedMedia = new MutableLiveData<>();
    private MutableLiveData<Boolean> multiSelectEnabled = new MutableLiveData<>();
    /**
     * Not observable and null until first set, so readers check for null.
     */
    private List<MediaItem> multiSelectMediaList;

    public LiveData<List<MediaItem>> getMediaItems() {
        return mediaItems;
    }

    public LiveData<Boolean> getMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    public List<MediaItem> getMultiSelectMediaList() {
        return multiSelectMediaList;
    }

    public LiveData<MediaItem> getSelectedMedia() {
        return selectedMedia;
    }

    public void selectMedia(MediaItem mediaItem) {
        selectedMedia.setValue(mediaItem);
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        // postValue may be called off the main thread; observers get the latest posted list later,
        // on it.
        this.mediaItems.postValue(mediaItems);
    }

    public void setMultiSelectEnabled(boolean enabled) {
        multiSelectEnabled.setValue(enabled);
    }

    public void setMultiSelectMediaList(List<MediaItem> mediaItemList) {
        this.multiSelectMediaList = mediaItemList;
    }
}
