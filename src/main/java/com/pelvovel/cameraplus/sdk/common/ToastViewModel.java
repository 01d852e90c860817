package com.pelvovel.cameraplus.sdk.common;

/**
 * The data behind a Toast: its text and a Toast duration (Toast.LENGTH_SHORT or LENGTH_LONG).
 */
public class ToastViewModel {
    private final String message;
    private final int duration;

    public ToastViewModel(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public String getMessage() {
        return message;
    }
}
