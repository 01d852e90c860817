/*
 * Tells whether the device has a connected active network, asking the system ConnectivityManager
 * through static helpers only.
 */
package com.talrazo.android.apm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Android {
    private Android() {
    }

    /**
     * True when the active network is connected; uploads are skipped otherwise.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network, so the result
        // is false instead of an exception.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
