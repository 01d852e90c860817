/*
 * Measures download speed on a worker thread and reports a quality band on the main thread. test()
 * starts a thread that either skips straight to UNKNOWN or calls measure(), which times a full
 * download of testUrl and turns the byte count and elapsed time into kbit/s for classify(). Any
 * I/O failure becomes UNKNOWN, so the listener gets exactly one result per test() call.
 */
package com.pelvovel.goldcamera.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Classifies the connection by timing one download. Without a test URL nothing is downloaded and
 * the quality is UNKNOWN. The listener is called on the main thread.
 */
public class ConnectionSpeedTask {

    public enum ConnectionQuality { UNKNOWN, POOR, MODERATE, GOOD, EXCELLENT }

    public interface Listener {
        void onResult(ConnectionQuality connectionQuality);
    }

    private final String testUrl;
    private final Listener listener;

    public ConnectionSpeedTask(String testUrl, Listener listener) {
        this.testUrl = testUrl;
        this.listener = listener;
    }

    public void test() {
        // Bound to the main looper, not the caller's, so test() can be called from any thread and
        // the listener still runs on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ConnectionQuality quality = testUrl == null ? ConnectionQuality.UNKNOWN : measure();
            mainHandler.post(() -> listener.onResult(quality));
        }, "ConnectionSpeedTask").start();
    }

    private ConnectionQuality measure() {
        HttpURLConnection connection = null;
        try {
            long start = System.currentTimeMillis();
            // The clock starts before the connection is made, so connection setup and server
            // response time count toward the duration, not just the transfer.
            connection = (HttpURLConnection) new URL(testUrl).openConnection();
            // A connect or read stall over 10 s raises a SocketTimeoutException, an IOException,
            // so the result is UNKNOWN.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            long bytes = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes += n;
                }
            }
            // Clamped to 1 ms so a download that finishes within the same millisecond cannot
            // divide by zero.
            long millis = Math.max(1, System.currentTimeMillis() - start);
            // Bits per millisecond equal kbit/s: 100,000 bytes in 2,000 ms gives 800,000 / 2,000 =
            // 400, which classify() puts in MODERATE.
            return classify(bytes * 8 / millis);
        } catch (IOException e) {
            // A malformed URL is also an IOException and ends here.
            Timber.w(e, "Speed test failed for %s", testUrl);
            return ConnectionQuality.UNKNOWN;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Bandwidth bands in kbit/s (bits per millisecond).
     */
    private static ConnectionQuality classify(long kbps) {
        // Each bound is exclusive, so exactly 150 is MODERATE, 550 is GOOD and 2000 is EXCELLENT;
        // with bytes at least 0 and millis at least 1, the input is never negative.
        if (kbps < 150) {
            return ConnectionQuality.POOR;
        } else if (kbps < 550) {
            return ConnectionQuality.MODERATE;
        } else if (kbps < 2000) {
            return ConnectionQuality.GOOD;
        }
        return ConnectionQuality.EXCELLENT;
    }
}
