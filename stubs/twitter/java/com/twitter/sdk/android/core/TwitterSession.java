// Stand-in for Twitter Kit's TwitterSession (com.twitter.sdk.android.core): a signed-in user.
// The stand-in has no sign-in service, so none is ever made.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final String authToken;

    TwitterSession(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
