/*
 * Holds the text and progress fraction shown by ProgressModalFragment; setters use postValue so
 * any thread can update them, and both start without a value, so observers get nothing until the
 * first set.
 */
package com.pelvovel.goldcamera.common;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ProgressModalViewModel extends ViewModel {
    private MutableLiveData<String> textData;
    private MutableLiveData<Float> progressData;

    public ProgressModalViewModel() {
        textData = new MutableLiveData<>();
        progressData = new MutableLiveData<>();
    }

    public LiveData<Float> getProgress() {
        return progressData;
    }

    public LiveData<String> getText() {
        return textData;
    }

    public void setProgress(float progress) {
        progressData.postValue(progress);
    }

    public void setText(String text) {
        textData.postValue(text);
    }
}
