package com.pelvovel.cameraplus.sdk.common;

/**
 * Called once when an operation completes.
 *
 * @param <T> Type of the result.
 */
public interface Callback<T> {
    void onComplete(T result);
}
