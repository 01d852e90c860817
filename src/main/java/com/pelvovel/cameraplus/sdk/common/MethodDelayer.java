package com.pelvovel.cameraplus.sdk.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Runs a task once after a delay, on a background thread shared by all callers.
 */
public final class MethodDelayer {
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "MethodDelayer");
                // Pending delays must not keep the process alive.
                thread.setDaemon(true);
                return thread;
            });

    private MethodDelayer() {
    }

    public static void run(Runnable runnable, long delay, TimeUnit unit) {
        scheduler.schedule(() -> {
            // An exception would otherwise vanish inside the scheduled future.
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Timber.e(e);
            }
        }, delay, unit);
    }
}
