package com.talrazo.android.apm;

/**
 * One typed part of a transaction (for example a network call) and the time spent in it.
 */
public final class Component {
    private final String type;
    private final long time;

    public Component(String type, long time) {
        this.type = type;
        this.time = time;
    }

    public String getType() {
        return type;
    }

    /**
     * Duration in milliseconds.
     */
    long a() {
        return time;
    }
}
