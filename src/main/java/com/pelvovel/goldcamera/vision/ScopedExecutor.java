package com.pelvovel.goldcamera.vision;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/** Thread-safe executor wrapper for a provided Executor, which skips all scheduled tasks once shut down. */
public class ScopedExecutor implements Executor {
    private final AtomicBoolean shutdownFlag = new AtomicBoolean();
    private final Executor delegate;

    public ScopedExecutor(@NonNull Executor delegate) {
        this.delegate = delegate;
    }

    /**
     * Synchronously prevent any further executions from this executor, including already queued callbacks.
     */
    public void shutdown() {
        // A task that is already running is not interrupted.
        shutdownFlag.set(true);
    }

    @Override
    public void execute(@NonNull final Runnable runnable) {
        if (shutdownFlag.get()) {
            return;
        }

        // The flag is checked again when the delegate runs the task, so tasks queued before
        // shutdown are dropped too.
        delegate.execute(() -> runIfActive(runnable));
    }

    // Executes the given runnable if this executor has not yet been shut down.
    private void runIfActive(Runnable runnable) {
        if (shutdownFlag.get()) {
            return;
        }

        runnable.run();
    }
}
