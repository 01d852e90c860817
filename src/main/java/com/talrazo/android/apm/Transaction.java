package com.talrazo.android.apm;

import java.util.List;

/**
 * One finished, timed transaction and the components it spent its time in; the upload payload
 * reports each with a count of 1.
 */
public final class Transaction {
    private final String name;
    private final long time;
    private final List<Component> components;

    public Transaction(String name, long time, List<Component> components) {
        this.name = name;
        this.time = time;
        this.components = components;
    }

    public String getName() {
        return name;
    }

    /**
     * Duration in milliseconds.
     */
    long b() {
        return time;
    }

    Iterable<Component> a() {
        return components;
    }
}
