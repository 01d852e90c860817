package com.pelvovel.goldcamera.activity;

import android.app.Application;

/**
 * Reports app-level "pause", "resume" and "destroy" events by counting started and created activities:
 * the app resumes when the first activity starts, pauses when the last started one stops, and is
 * destroyed when the last created one is destroyed.
 */
abstract public class AbstractAppPauseApplication extends Application {

    /**
     * Counts created activities; onAppDestroy fires when it drops from 1 to 0.
     */
    private int activityCount = 0;
    private int activeStartCount = 0;


    protected abstract void onAppDestroy();

    protected abstract void onAppPause();

    protected abstract void onAppResume();


    protected void onActivityCreated() {
        activityCount++;
    }

    protected void onDestroy() {

        if (--activityCount == 0) {
            onAppDestroy();
        }
    }

    protected void onStart() {
        // Resume fires on the 0→1 transition and pause on 1→0. For example, A starts (resume), B
        // starts, A stops, then B stops (pause).
        if(activeStartCount == 0){
            onAppResume();
        }
        activeStartCount++;
    }


    protected void onStop(){
        --activeStartCount;
        if(activeStartCount == 0){
            onAppPause();
        }
    }
}
