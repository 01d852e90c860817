/*
 * Holds top bar state in LiveData shared between the fragment and any other component that uses
 * the same activity-scoped instance. Setters write a value and observers receive it. Most setters
 * use setValue and so must be called on the main thread, while setRecordState uses postValue and
 * can be called from any thread, with delivery deferred to the main thread. The flash, HDR and
 * timer setters also record in fromButton whether the change came from a button.
 */
package com.pelvovel.goldcamera.cameratopbar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.goldcamera.camera.preview.CaptureMode;
import com.pelvovel.goldcamera.common.RecordState;

public class TopBarViewModel extends ViewModel {
    private MutableLiveData<Boolean> barVisible = new MutableLiveData<>();
    private MutableLiveData<FlashController.State> flashState = new MutableLiveData<>();
    private MutableLiveData<HdrController.State> hdrState = new MutableLiveData<>();
    private MutableLiveData<TimerController.State> timerState = new MutableLiveData<>();
    private MutableLiveData<Boolean> flashVisible = new MutableLiveData<>();
    private MutableLiveData<CaptureMode> captureMode = new MutableLiveData<>();
    private MutableLiveData<Boolean> arMode = new MutableLiveData<>();
    /**
     * Shared by all three state setters, so it reflects only the most recent flash, HDR or timer
     * change.
     */
    private boolean fromButton;
    private MutableLiveData<RecordState> recordState = new MutableLiveData<>();

    /**
     * Capture mode, AR mode and record state start with values, so the first observer call has
     * data. Bar visibility, flash visibility and the flash, HDR and timer states start unset, so
     * their observers are not called until something sets them.
     */
    public TopBarViewModel() {
       this.captureMode.setValue(CaptureMode.Photo);
       this.arMode.setValue(false);
       this.recordState.setValue(RecordState.IDLE);
    }

    public LiveData<Boolean> getARMode() {
        return  this.arMode;
    }

    public LiveData<CaptureMode> getCaptureMode() {
        return this.captureMode;
    }

    public LiveData<FlashController.State> getFlashState() {
        return this.flashState;
    }

    public LiveData<HdrController.State> getHdrState() {
        return this.hdrState;
    }

    public LiveData<RecordState> getRecordState() {
        return this.recordState;
    }

    public LiveData<TimerController.State> getTimerState() {
        return this.timerState;
    }

    public LiveData<Boolean> isBarVisible() {
        return this.barVisible;
    }

    public LiveData<Boolean> isFlashVisible() {
        return this.flashVisible;
    }

    public boolean isFromButton() {
        return this.fromButton;
    }

    public void setARMode(boolean arMode) {
        this.arMode.setValue(arMode);
    }

    public void setBarVisible(boolean visible) {
        this.barVisible.setValue(visible);
    }

    public void setCaptureMode(CaptureMode captureMode) {
        this.captureMode.setValue(captureMode);
    }

    public void setFlashState(FlashController.State state, boolean fromButton) {
        this.fromButton = fromButton;
        this.flashState.setValue(state);
    }

    public void setFlashVisible(boolean visible) {
        this.flashVisible.setValue(visible);
    }

    public void setHdrState(HdrController.State state, boolean fromButton) {
        this.fromButton = fromButton;
        this.hdrState.setValue(state);
    }

    /**
     * With postValue, if several values are posted before the main thread runs, observers see only
     * the last one.
     */
    public void setRecordState(RecordState recordState) {
        this.recordState.postValue(recordState);
    }

    public void setTimerState(TimerController.State state, boolean fromButton) {
        this.fromButton = fromButton;
        this.timerState.setValue(state);
    }
}
