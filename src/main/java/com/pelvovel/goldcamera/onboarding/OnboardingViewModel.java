package com.pelvovel.goldcamera.onboarding;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The first-run tour of the camera screen, shared by the activity and OnboardingFragment. The
 * step stays null when the tour is not shown.
 */
public class OnboardingViewModel extends ViewModel {

    public enum Step { START, FILTERS, GALLERY, DONE }

    private final MutableLiveData<Step> step = new MutableLiveData<>();
    private final MutableLiveData<Boolean> finished = new MutableLiveData<>();
    private final MutableLiveData<Integer> topMargin = new MutableLiveData<>();

    public LiveData<Boolean> getFinished() {
        return finished;
    }

    public LiveData<Step> getStep() {
        return step;
    }

    /**
     * The top bar's height, so the tour's text stays clear of it.
     */
    public void setTopMargin(int topMargin) {
        this.topMargin.setValue(topMargin);
    }

    LiveData<Integer> getTopMargin() {
        return topMargin;
    }

    void start() {
        step.setValue(Step.START);
    }

    /**
     * Moves to the next step; reaching DONE finishes the tour. Taps that land while the finished
     * tour is being removed change nothing.
     */
    void next() {
        Step current = step.getValue();
        if (current == Step.DONE) {
            return;
        }
        step.setValue(Step.values()[current.ordinal() + 1]);
        if (step.getValue() == Step.DONE) {
            finished.setValue(true);
        }
    }

    /**
     * Ends without showing anything, for users who already took the tour.
     */
    void skip() {
        finished.setValue(true);
    }
}
