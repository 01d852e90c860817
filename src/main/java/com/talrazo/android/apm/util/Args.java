/*
 * Static argument checks that throw before a bad value is stored or used.
 */
package com.talrazo.android.apm.util;

/**
 * Argument guards; a failed one throws IllegalArgumentException naming the argument.
 */
public final class Args {
    private Args() {
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
    }

    /**
     * Zero fails as well as negatives: 0 gives "must be positive, was 0".
     */
    public static void positive(long value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive, was " + value);
        }
    }
}
