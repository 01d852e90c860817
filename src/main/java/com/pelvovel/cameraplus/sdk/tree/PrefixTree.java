package com.pelvovel.cameraplus.sdk.tree;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import timber.log.Timber;

/**
 * Logs to logcat like DebugTree, with a fixed prefix on every tag so the app's lines can be
 * filtered, e.g. "CPSDK.ActivityCamera".
 */
public class PrefixTree extends Timber.DebugTree {
    private final String prefix;

    public PrefixTree(String prefix) {
        this.prefix = prefix;
    }

    @Override
    protected void log(int priority, @Nullable String tag, @NonNull String message, @Nullable Throwable t) {
        super.log(priority, tag == null ? prefix : prefix + tag, message, t);
    }
}
