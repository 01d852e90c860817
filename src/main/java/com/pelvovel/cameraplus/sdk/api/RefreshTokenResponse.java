package com.pelvovel.cameraplus.sdk.api;

/**
 * The data of a token refresh: the session that replaces the old one.
 */
public class RefreshTokenResponse {

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
