// Stand-in for Twitter Kit's SessionManager (com.twitter.sdk.android.core): the stored sessions.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    SessionManager() {
    }

    /**
     * There is no sign-in service behind the stand-in, so no one is ever signed in.
     */
    public T getActiveSession() {
        return null;
    }
}
