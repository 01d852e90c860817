package com.pelvovel.cameraplus.sdk.common;

/**
 * A LiveData payload that is handled once: observers that see the same event again, e.g. after a
 * configuration change, get null.
 *
 * @param <T> Type of the data.
 */
public class Event<T> {
    private final T data;
    private boolean handled;

    public Event(T data) {
        this.data = data;
    }

    public synchronized T getDataIfNotHandled() {
        if (handled) {
            return null;
        }
        handled = true;
        return data;
    }
}
