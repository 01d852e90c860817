/*
 * An EventReporter that sends nothing anywhere and only logs each call through Timber. It keeps
 * the current screen, the user properties and the default parameters in memory, and ignores the
 * user id beyond logging it.
 */
package com.pelvovel.cameraplus.sdk.event;

import android.os.Bundle;

import timber.log.Timber;

public class DummyEventReporter implements EventReporter {

    private Bundle userProperties;

    private String screenClass;

    private String screenName;

    private Bundle defaultParameters;

    public DummyEventReporter() {
        this.userProperties = new Bundle();
        this.defaultParameters = new Bundle();
    }

    @Override
    public void changeScreen(String screenClass, String screenName) {
        // Logs the previous screen before overwriting it, so the first call shows null for both
        // parts.
        Timber.d("Screen change from %s:%s to %s:%s", this.screenClass, this.screenName, screenClass, screenName);
        this.screenClass = screenClass;
        this.screenName = screenName;
    }

    @Override
    public void changeUserProperty(String key, String value) {
        userProperties.putString(key, value);
        Timber.d("User properties changed:");
        // Logs the whole bundle, which includes every property set so far, not only the new one.
        Timber.d(userProperties.toString());
    }

    @Override
    public Bundle getDefaultParameters() {
        // Returns the live bundle, not a snapshot.
        return defaultParameters;
    }

    @Override
    public void reportSdkEvent(SdkEvent event) {
        Timber.d("SDK Event name: %s", event.getEventName());
        // The event bundle is logged alone. Default parameters are not merged into it.
        Timber.d(event.getBundle().toString());
    }

    @Override
    public void setDefaultEventParameter(String key, int value) {
        // A null key clears every default parameter and ignores the value.
        if (key == null) defaultParameters.clear();
        else defaultParameters.putInt(key, value);
        Timber.d("Default parameter %s: %d", key, value);
    }

    @Override
    public void setDefaultEventParameter(String key, String value) {
        if (key == null) defaultParameters.clear();
        else {
            // A null value removes only that key. A null key still clears everything.
            if (value == null) defaultParameters.remove(key);
            else defaultParameters.putString(key, value);
        }
        Timber.d("Default parameter %s: %s", key, value);
    }

    @Override
    public void setUserId(String userId) {
        Timber.d("User id set to %s", userId);
    }
}
