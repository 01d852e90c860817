// Stand-in for Twitter Kit's Twitter (com.twitter.sdk.android.core): starts the kit; TwitterCore
// can be used only after this.
package com.twitter.sdk.android.core;

import android.content.Context;

public final class Twitter {
    private static volatile Context context;

    private Twitter() {
    }

    public static void initialize(Context context) {
        Twitter.context = context.getApplicationContext();
    }

    static boolean isInitialized() {
        return context != null;
    }
}
