/*
 * Holds the bottom bar's observable state, which BottomBarFragment scopes to the activity. AR
 * mode, capture mode and record state start as false, Photo and IDLE, so new observers receive a
 * value at once; bar visibility, orientation and the feature dot hold none until set. Every
 * LiveData setter uses setValue, which must run on the main thread, except setRecordState.
 */
package com.pelvovel.goldcamera.camerabottombar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.preview.CaptureMode;
import com.pelvovel.goldcamera.common.RecordState;

public class BottomBarViewModel extends ViewModel {

    private MutableLiveData<Boolean> barVisible;
    private MutableLiveData<ScreenOrientation> orientation;
    private MutableLiveData<Boolean> galleryFeatureDotVisible;
    private MutableLiveData<CaptureMode> captureModeLive;
    private MutableLiveData<RecordState> recordStateLive;
    private MutableLiveData<Boolean> arModeLive;
    /**
     * A plain field, not LiveData: the fragment's record listener sets it just before each ACTION
     * event, and it is read on demand.
     */
    private boolean recordButtonReleased = false;

    public BottomBarViewModel() {
        barVisible = new MutableLiveData<>();
        orientation = new MutableLiveData<>();
        galleryFeatureDotVisible = new MutableLiveData<>();
        captureModeLive = new MutableLiveData<>();
        recordStateLive = new MutableLiveData<>();
        arModeLive = new MutableLiveData<>();
        arModeLive.setValue(false);
        captureModeLive.setValue(CaptureMode.Photo);
        recordStateLive.setValue(RecordState.IDLE);
    }

    public void setBarVisible(boolean visible) {
        barVisible.setValue(visible);
    }

    public LiveData<Boolean> isBarVisible() {
        return barVisible;
    }

    public void setOrientation(ScreenOrientation screenOrientation) {
        orientation.setValue(screenOrientation);
    }

    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }

    public void setGalleryFeatureDotVisible(boolean visible) {
        galleryFeatureDotVisible.setValue(visible);
    }

    public LiveData<Boolean> isGalleryFeatureDotVisible() {
        return galleryFeatureDotVisible;
    }

    public void setCaptureMode(CaptureMode source) {
        captureModeLive.setValue(source);
    }

    public LiveData<CaptureMode> getCaptureMode() {
        return captureModeLive;
    }

    public void setRecordState(RecordState source) {
        // postValue can be called from any thread and applies the value later on the main thread;
        // if several posts arrive before that, observers see only the last one.
        recordStateLive.postValue(source);
    }

    public LiveData<RecordState> getRecordState() {
        return recordStateLive;
    }

    public void setArMode(boolean ARMode) {
        arModeLive.setValue(ARMode);
    }

    public LiveData<Boolean> isArMode() {
        return arModeLive;
    }

    public boolean isRecordButtonReleased(){ return recordButtonReleased; }
    public void setRecordButtonReleased(boolean released){
        this.recordButtonReleased=released;
    }
}
