package com.pelvovel.cameraplus.sdk.appstate;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.Event;

/**
 * SDK-wide state the UI has to react to. For now: the server asking for an app update.
 */
public class AppState {
    private final MutableLiveData<Event<UpdateViewModel>> updateViewModel = new MutableLiveData<>();

    public LiveData<Event<UpdateViewModel>> getUpdateViewModel() {
        return updateViewModel;
    }

    /**
     * Called from network threads, hence postValue. Each call is a new event, so the dialog shows
     * again for every response that asks for it.
     */
    public void showUpdateDialog(boolean mandatory) {
        updateViewModel.postValue(new Event<>(new UpdateViewModel(mandatory)));
    }
}
