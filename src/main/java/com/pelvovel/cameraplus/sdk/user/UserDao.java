/*
 * Declares how the local User is stored: read directly or as LiveData, saved whole, or updated
 * only in its session, location, last-use and session-count fields.
 */
package com.pelvovel.cameraplus.sdk.user;

import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

/**
 * Stores the local user.
 */
public interface UserDao {
    void deleteSessionId();

    User getUser();

    LiveData<User> getUserLiveData();

    void save(User user);

    void update(String sessionId, GeoLocation geoLocation, String lastUsedAt);

    void updateSessionCount(int newValue);
}
