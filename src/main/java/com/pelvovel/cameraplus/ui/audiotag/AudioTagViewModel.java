/*
 * Holds observable state (IDLE, PLAYING or RECORDING), the currently shown media item and a
 * listener for item-list updates. State starts as IDLE, while mediaItem has no value until
 * setPhoto runs.
 */
package com.pelvovel.cameraplus.ui.audiotag;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.ui.gallery.MediaItem;

import java.util.List;

public class AudioTagViewModel extends ViewModel {
    public enum State {
        IDLE,
        PLAYING,
        RECORDING,
    }

    private MutableLiveData<State> state;
    private MutableLiveData<MediaItem> mediaItem;
    private Listener<List<MediaItem>> itemUpdateListener;

    public AudioTagViewModel() {
        mediaItem = new MutableLiveData<>();
        state = new MutableLiveData<>();
        state.setValue(State.IDLE);
    }

    void setState(State state) {
        // postValue may be called from any thread; observers see the change later on the main
        // thread, and of several quick posts only the last is delivered.
        this.state.postValue(state);
    }

    public Listener<List<MediaItem>> getItemUpdateListener() {
        return itemUpdateListener;
    }

    public LiveData<MediaItem> getMediaItem() {
        return mediaItem;
    }

    public LiveData<State> getState() {
        return state;
    }

    public void setItemUpdateListener(Listener<List<MediaItem>> itemUpdateListener) {
        this.itemUpdateListener = itemUpdateListener;
    }

    public void setPhoto(MediaItem item) {
        // setValue must run on the main thread and notifies observers at once, unlike setState.
        mediaItem.setValue(item);
    }
}
