package com.pelvovel.cameraplus.sdk.event;

import android.os.Bundle;

public interface EventReporter {

    /**
     * Change current screen being displayed in the app.
     * @param screenClass The class of the current screen.
     * @param screenName The name of the current screen.
     */
    void changeScreen(String screenClass, String screenName);

    /**
     * Change a user property.
     * @param key The property key.
     * @param value The property value.
     */
    void changeUserProperty(String key, String value);

    /**
     * Returns the parameters collected through setDefaultEventParameter.
     */
    Bundle getDefaultParameters();

    /**
     * Report SDK specific events.
     * @param event The SDK event to be reported.
     */
    void reportSdkEvent(SdkEvent event);

    /**
     * Default parameters that will be sent along event reports.
     * @param key Parameter key
     * @param value Parameter int value.
     */
    void setDefaultEventParameter(String key, int value);
    /**
     * String variant of the setter above.
     */
    void setDefaultEventParameter(String key, String value);

    /**
     * Sets a user ID.
     * @param id The user ID to set.
     */
    void setUserId(String id);
}
