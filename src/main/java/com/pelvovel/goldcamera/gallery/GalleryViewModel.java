/*
 * Holds the gallery screen's UI state in LiveData: whether the bars and badge are visible, the
 * badge count, the current gallery photo and the time travel feature dot. Getters return read-only
 * LiveData, and each value stays unset, so getValue gives null, until its setter is first called.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

public class GalleryViewModel extends ViewModel {
    private MutableLiveData<Boolean> barsVisible = new MutableLiveData<>();
    private MutableLiveData<ImageAlbumsUtils.GalleryPhoto> galleryPhoto = new MutableLiveData<>();
    private MutableLiveData<Integer> badgeCount = new MutableLiveData<>();
    private MutableLiveData<Boolean> badgeVisible = new MutableLiveData<>();
    private MutableLiveData<Boolean> timeTravelFeatureDotVisible = new MutableLiveData<>();

    public LiveData<Boolean> areBarsVisible() {
        return barsVisible;
    }

    public LiveData<Integer> getBadgeCount() {
        return badgeCount;
    }

    public LiveData<ImageAlbumsUtils.GalleryPhoto> getGalleryPhoto() {
        return galleryPhoto;
    }

    public LiveData<Boolean> isBadgeVisible() {
        return badgeVisible;
    }

    public LiveData<Boolean> isTimeTravelFeatureDotVisible() {
        return timeTravelFeatureDotVisible;
    }

    public void setBadgeCount(int count) {
        badgeCount.setValue(count);
    }

    public void setBadgeVisible(boolean visible) {
        badgeVisible.setValue(visible);
    }

    public void setBarsVisible(boolean visible) {
        barsVisible.setValue(visible);
    }

    /**
     * postValue may be called from any thread and delivers on the main thread later, where rapid
     * posts can collapse into the last one; the other setters use setValue and need the main
     * thread.
     */
    public void setGalleryPhoto(ImageAlbumsUtils.GalleryPhoto photo) {
        galleryPhoto.postValue(photo);
    }

    public void setTimeTravelFeatureDotVisible(boolean visible) {
        timeTravelFeatureDotVisible.setValue(visible);
    }
}
