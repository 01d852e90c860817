/*
 * Holds the bottom-bar state for components sharing one activity. It has two observable flags,
 * both true from construction so readers can unbox them at once, and a plain share listener that
 * stays null until it is set.
 */
package com.pelvovel.cameraplus.ui.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.Listener;

public class GalleryEditBottomViewModel extends ViewModel {

    private MutableLiveData<Boolean> dateStampEnabled;
    private MutableLiveData<Boolean> dateStampAvailable;
    /**
     * Not wrapped in LiveData, so setting it notifies nobody; the fragment reads it only when the
     * share button is clicked.
     */
    private Listener<Void> shareClickListener;

    public GalleryEditBottomViewModel() {
        dateStampEnabled = new MutableLiveData<>();
        dateStampAvailable = new MutableLiveData<>();
        dateStampEnabled.setValue(true);
        dateStampAvailable.setValue(true);
    }

    public LiveData<Boolean> getDateStampAvailable() {
        return dateStampAvailable;
    }

    public LiveData<Boolean> getDateStampEnabled() {
        return dateStampEnabled;
    }

    public Listener<Void> getShareClickListener() {
        return shareClickListener;
    }

    public void setDateStampAvailable(boolean available) {
        dateStampAvailable.setValue(available);
    }

    public void setDateStampEnabled(boolean enabled) {
        dateStampEnabled.setValue(enabled);
    }

    public void setShareClickListener(Listener<Void> shareClickListener) {
        this.shareClickListener = shareClickListener;
    }
}
