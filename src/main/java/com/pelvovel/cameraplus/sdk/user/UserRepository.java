package com.pelvovel.cameraplus.sdk.user;

import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.RefreshTokenRequest;
import com.pelvovel.cameraplus.sdk.api.RefreshTokenResponse;
import com.pelvovel.cameraplus.sdk.api.RegisterUserRequest;
import com.pelvovel.cameraplus.sdk.api.RegisterUserResponse;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.Date;

/**
 * User repository.
 */
public class UserRepository {
    /**
     * DAO (Data Access Object) used to manage the user entity.
     */
    private UserDao userDao;

    /**
     * Web Api client.
     */
    private CameraPlusClient client;

    /**
     * UserRepository constructor.
     *
     * @param client CameraPlusClient.
     * @param userDao User data access object.
     */
    public UserRepository(CameraPlusClient client, UserDao userDao) {
        this.client = client;
        this.userDao = userDao;
    }

    /**
     * Deletes the session id of the current local user.
     */
    public void deleteUser() {
        // Only the session id is cleared; ids, counts and terms acceptance stay stored.
        userDao.deleteSessionId();
    }

    /**
     * Get user object.
     */
    public User getUser() {
        return userDao.getUser();
    }

    /**
     * Get the user live data object. Useful to know when the user changes.
     */
    public LiveData<User> getUserLiveData() {
        return userDao.getUserLiveData();
    }

    /**
     * Performs a refresh token request.
     *
     * @param geoLocation Current location.
     * @param listener Listener that will be used to get an asynchronous response from the server.
     */
    public void refreshToken(GeoLocation geoLocation, final Resource.Listener<User> listener) {
        final User currentLocalUser = userDao.getUser();
        // The user read here is captured by the callback. When the response arrives, its last-used
        // string at that moment is stored together with the new session id and the location passed
        // in.
        RefreshTokenRequest request = new RefreshTokenRequest(currentLocalUser.getSessionId(), geoLocation, currentLocalUser.getLastUsedAtString());
        client.processRequest(request, (resource) -> onRefreshTokenResponse(geoLocation, currentLocalUser, listener, resource));
    }

    /**
     * Performs a register user request.
     *
     * @param geoLocation Current location.
     * @param listener Listener that will be used to get an asynchronous response from the server.
     */
    public void registerUser(GeoLocation geoLocation, final Resource.Listener<User> listener) {
        RegisterUserRequest request = new RegisterUserRequest(geoLocation);
        client.processRequest(request, (resource) -> onRegisterUserResponse(geoLocation, listener, resource));
    }

    /**
     * Updates the location of the current local user.
     *
     * @param geoLocation New geolocation.
     */
    public void updateGeoLocation(GeoLocation geoLocation) {
        User currentLocalUser = userDao.getUser();
        // Session id and last-used date are passed through unchanged, so only the location
        // changes.
        userDao.update(currentLocalUser.getSessionId(), geoLocation, currentLocalUser.getLastUsedAtString());
    }

    /**
     * Updates the last used at date of the current local user.
     *
     * @param date New last used at date.
     */
    public void updateLastUsedAt(Date date) {
        User currentLocalUser = userDao.getUser();
        // Only the last-used date changes; session id and location are written back with their
        // current values. The date is formatted with User.DATE_FORMATTER so the DAO can parse it
        // again.
        userDao.update(currentLocalUser.getSessionId(), currentLocalUser.getGeoLocation(), User.DATE_FORMATTER.format(date));
    }

    /**
     * Updates the session count of the current local user.
     *
     * @param newValue New session count.
     */
    public void updateSessionCount(int newValue) {
        userDao.updateSessionCount(newValue);
    }

    /**
     * Updates the current local user with the provided user object.
     *
     * @param user User object that will be used to update the current local user.
     */
    public void updateUser(User user) {
        userDao.save(user);
    }

    /**
     * Processes a refresh token response.
     *
     * @param geoLocation Current location.
     * @param currentLocalUser Current local user object.
     * @param listener Listener that will be used to get an asynchronous response from the server.
     * @param resource Resource instance received from the server.
     */
    private void onRefreshTokenResponse(GeoLocation geoLocation,
                                        User currentLocalUser,
                                        Resource.Listener<User> listener,
                                        Resource resource) {
        final Resource<User> result;
        // Only the exact code string "200" counts as success. Every other code, including other
        // 2xx values, takes the error branch and leaves the stored user untouched.
        if (resource.getCode().equals("200")) {
            userDao.update(((RefreshTokenResponse) resource.getData()).getSessionId(), geoLocation, currentLocalUser.getLastUsedAtString());
            result = Resource.createSuccess(userDao.getUser(), resource.getCode());
        } else {
            // Error results still carry the current local user, so the listener has the last known
            // state.
            result = Resource.createError(resource.getCode(), resource.getMessage(), userDao.getUser());
        }
        listener.onUpdate(result);
    }

    /**
     * Processes a register user response.
     *
     * @param geoLocation Current location.
     * @param listener Listener that will be used to get an asynchronous response from the server.
     * @param resource Resource instance received from the server.
     */
    private void onRegisterUserResponse(GeoLocation geoLocation,
                                        Resource.Listener<User> listener,
                                        Resource resource) {
        final Resource<User> result;
        if (resource.getCode().equals("200")) {
            RegisterUserResponse response = (RegisterUserResponse) resource.getData();
            // The existing local user is updated in place rather than replaced, so fields the
            // response does not carry, such as session count, last-used date and accepted terms,
            // survive the save.
            User user = userDao.getUser();
            user.setGeoLocation(geoLocation);
            user.setAppId(response.getAppId());
            user.setDeviceId(response.getDeviceId());
            user.setFirstTime(response.isFirstTime());
            user.setId(response.getUserId());
            user.setSessionId(response.getSessionId());
            userDao.save(user);
            // The result is read back from the DAO, so the listener gets what the DAO now holds
            // rather than only the object built here.
            result = Resource.createSuccess(userDao.getUser(), resource.getCode());
        } else {
            result = Resource.createError(resource.getCode(), resource.getMessage(), userDao.getUser());
        }
        listener.onUpdate(result);
    }
}
