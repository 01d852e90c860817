package com.pelvovel.cameraplus.sdk.common;

/**
 * Receives updates of a value.
 *
 * @param <T> Type of the value.
 */
public interface Listener<T> {
    void onUpdate(T value);
}
