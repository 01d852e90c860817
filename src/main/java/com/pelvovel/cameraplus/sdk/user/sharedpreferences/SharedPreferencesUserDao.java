package com.pelvovel.cameraplus.sdk.user.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserDao;

import java.text.ParseException;

/**
 * User Dao implementation which uses shared preferences to save user data.
 */
public class SharedPreferencesUserDao implements UserDao {
    /**
     * Shared preferences manager, a way to save user data.
     */
    private SharedPreferences preferences;

    /**
     * User instance that will be managed by shared preferences.
     */
    private User user;

    /**
     * Live data instance, used to notify user instance updates to view components.
     */
    private MutableLiveData<User> userLiveData;

    /**
     * SharedPreferencesUserDao constructor.
     *
     * @param context App context.
     */
    public SharedPreferencesUserDao(Context context) {
        preferences = context.getSharedPreferences("PREF_USER_INFO", Context.MODE_PRIVATE);
        user = new User();
        user.setSessionId(preferences.getString("sid", null));
        user.setId(preferences.getInt("userId", 0));
        user.setDeviceId(preferences.getInt("deviceId", 0));
        user.setAppId(preferences.getInt("app_id", 0));
        user.setSessionCount(preferences.getInt("sessionCount", 0));
        user.setAcceptPermissionTerms(preferences.getBoolean("acceptTerms", false));
        try {
            // An unparsable stored date is ignored and the user keeps its default.
            user.setLastUsedAt(preferences.getString("lastusedAt", null));
        } catch (ParseException ex) {
            // No-op.
        }
        userLiveData = new MutableLiveData<>();
        // setValue must run on the main thread, so this constructor must be called there. The
        // other methods use postValue, may run on any thread, and notify observers later.
        userLiveData.setValue(user);
    }

    /**
     * Deletes the session id of the current shared preferences user.
     */
    @Override
    public void deleteSessionId() {
        SharedPreferences.Editor editor = preferences.edit();
        // Putting null removes the key, so the next read returns the null default.
        editor.putString("sid", null);
        editor.apply();
        user.setSessionId(null);
        userLiveData.postValue(user);
    }

    /**
     * Gets current shared preferences user.
     *
     * @return Shared preferences user.
     */
    @Override
    public User getUser() {
        return user;
    }

    /**
     * Gets a live data instance linked to the user instance. Used to notify changes in the user.
     *
     * @return LiveData instance.
     */
    @Override
    public LiveData<User> getUserLiveData() {
        return userLiveData;
    }

    /**
     * Stores the provided user info.
     * @param newUser New user instance.
     */
    @Override
    public void save(User newUser) {
        if (newUser != null) {
            // The incoming session count is always replaced with the stored one, which is 1 if
            // none was ever stored (the constructor uses 0). So save never changes the count; only
            // updateSessionCount does.
            newUser.setSessionCount(preferences.getInt("sessionCount", 1));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sid", newUser.getSessionId());
            editor.putInt("userId", newUser.getId());
            editor.putInt("deviceId", newUser.getDeviceId());
            editor.putInt("app_id", newUser.getAppId());
            editor.putString("lastusedAt", newUser.getLastUsedAtString());
            editor.putBoolean("acceptTerms", newUser.hasAcceptPermissionTerms());
            // commit writes synchronously, unlike the apply calls elsewhere, so the values are on
            // disk before save returns.
            editor.commit();
        }
        // A null user is not written to preferences, but it still replaces the cached user and is
        // posted to observers.
        user = newUser;
        userLiveData.postValue(newUser);
    }

    /**
     * Updates current local user info.
     *
     * @param sessionId Session id.
     * @param geoLocation Geolocation object.
     * @param lastUsedAt Last used at date.
     */
    @Override
    public void update(String sessionId, GeoLocation geoLocation, String lastUsedAt) {
        user.setSessionId(sessionId);
        // Location is held only in memory. No method writes it to preferences and the constructor
        // never restores it.
        user.setGeoLocation(geoLocation);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sid", sessionId);
        // A null lastUsedAt keeps the current value. An unparsable one is dropped, but the session
        // id is still written.
        if (lastUsedAt != null) {
            try {
                user.setLastUsedAt(lastUsedAt);
                editor.putString("lastusedAt", lastUsedAt);
            } catch (ParseException ex) {
                // No-op.
            }
        }
        editor.apply();
        userLiveData.postValue(user);
    }

    /**
     * Updates the session count of the current local user.
     *
     * @param newValue New session count.
     */
    @Override
    public void updateSessionCount(int newValue) {
        user.setSessionCount(newValue);
        preferences.edit().putInt("sessionCount", newValue).apply();
        userLiveData.postValue(user);
    }
}
