/*
 * Holds a gallery's alert and frame sheet as LiveData for ThumbnailGalleryFragment to observe. The
 * setters post their values, so they can be called from any thread.
 */
package com.pelvovel.goldcamera.checkinmenu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.ui.common.FrameSheet;
import com.pelvovel.goldcamera.alertbox.AlertBox;

public class ThumbnailGalleryViewModel extends ViewModel {

    private MutableLiveData<AlertBox> alert;
    private MutableLiveData<FrameSheet> frameSheet;

    /**
     * Generates a key for this ViewModel.
     * @param keyPrefix The text that is placed in front of the key.
     * @return The generated key.
     */
    public static String generateKey(String keyPrefix) {

        // For example, the prefix "trending" gives
        // "trendingcom.pelvovel.goldcamera.checkinmenu.ThumbnailGalleryViewModel"; a null prefix
        // gives the text "null" followed by the class name.
        return keyPrefix + ThumbnailGalleryViewModel.class.getCanonicalName();
    }


    public ThumbnailGalleryViewModel() {

        alert = new MutableLiveData<>();
        frameSheet = new MutableLiveData<>();
    }

    public LiveData<AlertBox> getAlert() {

        return alert;
    }

    public LiveData<FrameSheet> getFrameSheet() {

        return frameSheet;
    }

    public void setAlert(AlertBox alertBox) {

        alert.postValue(alertBox);
    }

    public void setFrameSheet(FrameSheet frameSheet) {

        this.frameSheet.postValue(frameSheet);
    }
}
