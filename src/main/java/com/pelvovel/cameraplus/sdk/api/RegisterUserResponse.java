package com.pelvovel.cameraplus.sdk.api;

/**
 * The data of a user registration: the ids the server gave this device and its first session.
 */
public class RegisterUserResponse {

    private int userId;
    private int deviceId;
    private int appId;
    private String sessionId;
    private boolean firstTime;

    public int getAppId() {
        return appId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isFirstTime() {
        return firstTime;
    }
}
