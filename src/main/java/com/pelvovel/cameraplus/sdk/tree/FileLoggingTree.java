package com.pelvovel.cameraplus.sdk.tree;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.log.SdkLogger;

import timber.log.Timber;

/**
 * Sends every Timber log line to the SDK log file.
 */
public class FileLoggingTree extends Timber.Tree {
    private final SdkLogger sdkLogger;

    public FileLoggingTree(SdkLogger sdkLogger) {
        this.sdkLogger = sdkLogger;
    }

    @Override
    protected void log(int priority, @Nullable String tag, @NonNull String message, @Nullable Throwable t) {
        // Timber has already appended the stack trace of t to the message.
        sdkLogger.log(priority, tag, message);
    }
}
