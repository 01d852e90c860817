/*
 * Tracks whether loading work is done, in progress or running slowly, and publishes that as
 * LiveData. Each startLoadingTimer call creates a new LoadingTimer, makes it current and posts
 * Loading; the timer schedules its own timeout and reports SlowConnection if it has not finished
 * by then. finishLoadingTimer finishes the current timer, which posts Done. Callbacks from timers
 * that are no longer current are dropped, so only the latest started load drives the state.
 */
package com.pelvovel.goldcamera.common;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.MethodDelayer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class LoadingStatus {
    public enum State { Done, Loading, SlowConnection }
    private MutableLiveData<State> loadingState;
    private LoadingTimer currentTimer;

    public LoadingStatus() {
        loadingState = new MutableLiveData<>();
        loadingState.setValue(State.Done);
    }

    /**
     * Compares by identity: a replaced timer still logs its duration but cannot set Done over a
     * newer load.
     */
    private synchronized void onLoadingFinished(LoadingTimer timer) {
        Timber.v("Loading finished in %d milliseconds for %s", timer.getDuration(), timer.getTag());
        if(timer == currentTimer) {
            loadingState.postValue(State.Done);
        }
    }

    private synchronized void onSlowConnection(LoadingTimer timer) {
        if(timer == currentTimer) {
            loadingState.postValue(State.SlowConnection);
        }
    }

    public synchronized void finishLoadingTimer() {
        if(currentTimer != null) {
            currentTimer.finish();
        }
    }

    public LiveData<State> getLoadingState() {
        return loadingState;
    }

    public synchronized void startLoadingTimer(String tag) {
        // Uses a 5000 ms slow-connection timeout.
        startLoadingTimer(tag, 5000);
    }

    public synchronized void startLoadingTimer(String tag, int timeout) {
        Timber.v("Loading call created for %s", tag);
        currentTimer = new LoadingTimer(this, tag, timeout);
        // postValue lets this run off the main thread; observers see the change once the main
        // thread handles the post.
        loadingState.postValue(State.Loading);
    }

    /**
     * Example: start tag a, then tag b one second later; when a's timeout fires at 5 s, a is no
     * longer current, so the state stays Loading until b finishes or b's own timeout fires at 6 s.
     */
    private static class LoadingTimer {
        private LoadingStatus owner;
        private AtomicBoolean finished;
        private String tag;
        private long startTime;
        private long endTime;

        LoadingTimer(LoadingStatus owner, String tag, int timeout) {
            this.owner = owner;
            this.tag = tag;
            this.finished = new AtomicBoolean(false);
            this.startTime = System.currentTimeMillis();

            // A timeout of 0 or less schedules nothing, so that load can never become
            // SlowConnection.
            if(timeout > 0) {
                MethodDelayer.run(this::onTimeout, timeout, TimeUnit.MILLISECONDS);
            }
        }

        private void onTimeout() {
            if(!finished.get()) {
                owner.onSlowConnection(this);
            }
        }

        public void finish() {
            // getAndSet makes finish take effect once: a second call keeps the first end time and
            // posts nothing.
            if(!finished.getAndSet(true)) {
                endTime = System.currentTimeMillis();

                owner.onLoadingFinished(this);
            }
        }

        public long getDuration() {
            long endTime = this.endTime;
            // An unset end time means the load is still running, so the duration is measured up to
            // now.
            if(endTime <= 0L) {
                endTime = System.currentTimeMillis();
            }
            return endTime-startTime;
        }

        public String getTag() {
            return tag;
        }
    }
}
