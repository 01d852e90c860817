/*
 * Holds a width:height ratio reduced to lowest terms and cached, so of(1920, 1080) and of(16, 9)
 * return the same 16:9 instance. parse(), inverse() and the Parcelable creator all build through
 * of(), so equals compares reduced terms and a ratio read back from a parcel is the cached object.
 * compareTo orders ratios by their float value.
 */
package com.pelvovel.goldcamera.camera2.cameraview.base;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;

/**
 * Immutable class for describing width:height pairs.
 * 画面比
 */
public class AspectRatio
        implements Comparable<AspectRatio>, Parcelable {

    private final int denominator;

    private final int numerator;

    /**
     * Only of() calls this, and always with already reduced terms, so every instance holds its
     * ratio in lowest terms.
     */
    private AspectRatio(int x, int y) {
        numerator = x;
        denominator = y;
    }

    /**
     * Euclid's algorithm, e.g. gcd(1920, 1080) steps b through 840, 240, 120, 0 and returns 120;
     * gcd(0, 0) is 0, so of(0, 0) throws ArithmeticException on the division.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int c = a;
            a = b;
            b = c % b;
        }
        return a;
    }

    /**
     * Two-level cache keyed first by reduced numerator, then by reduced denominator; entries are
     * never removed.
     */
    private static final SparseArrayCompat<SparseArrayCompat<AspectRatio>> cache = new SparseArrayCompat<>(16);

    public static AspectRatio of(int x, int y) {
        // Reducing first maps every equal ratio to one cache slot, e.g. 1280x720 divides by 80 to
        // 16:9.
        int gcd = gcd(x, y);
        x /= gcd;
        y /= gcd;
        SparseArrayCompat<SparseArrayCompat<AspectRatio>> arrayX = cache;
        SparseArrayCompat<AspectRatio> arrayY = arrayX.get(x);
        // First ratio with this numerator: create the inner array that will hold it.
        if (arrayY == null) {
            final AspectRatio ratio = new AspectRatio(x, y);
            arrayY = new SparseArrayCompat<>();
            arrayY.put(y, ratio);
            arrayX.put(x, arrayY);
            return ratio;
        } else {
            AspectRatio ratio = arrayY.get(y);
            if (ratio == null) {
                ratio = new AspectRatio(x, y);
                arrayY.put(y, ratio);
            }
            return ratio;
        }
    }

    /**
     * Expects "x:y"; a missing colon or a non-integer side throws IllegalArgumentException, the
     * latter wrapping the NumberFormatException, while "4:3" yields of(4, 3).
     */
    public static AspectRatio parse(String s) {
        int position = s.indexOf(':');
        if (position == -1) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s);
        }
        try {
            int x = Integer.parseInt(s.substring(0, position));
            int y = Integer.parseInt(s.substring(position + 1));
            return AspectRatio.of(x, y);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s, e);
        }
    }

    public static final Parcelable.Creator<AspectRatio> CREATOR
            = new Parcelable.Creator<AspectRatio>() {

        @Override
        public AspectRatio createFromParcel(Parcel source) {
            // Reads in the order writeToParcel writes, numerator then denominator, and goes
            // through of() so the cached instance comes back.
            int n = source.readInt();
            int d = source.readInt();
            return AspectRatio.of(n, d);
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };

    @Override
    public int compareTo(@NonNull AspectRatio another) {
        // Equal reduced terms give 0; otherwise the sign of the float difference picks 1 or -1,
        // e.g. 16:9 (1.78) against 4:3 (1.33) returns 1.
        if (equals(another)) {
            return 0;
        } else if (toFloat() - another.toFloat() > 0) {
            return 1;
        }
        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof AspectRatio) {
            AspectRatio ratio = (AspectRatio) o;
            return numerator == ratio.numerator && denominator == ratio.denominator;
        }
        return false;
    }

    public int getX() {
        return numerator;
    }

    public int getY() {
        return denominator;
    }

    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return denominator ^ ((numerator << (Integer.SIZE / 2)) | (numerator >>> (Integer.SIZE / 2)));
    }

    /**
     * Swaps the terms through of(), so 16:9 gives the cached 9:16.
     */
    public AspectRatio inverse() {
        return AspectRatio.of(denominator, numerator);
    }

    /**
     * Reduces the size the way of() does, so both 1280x720 and 1920x1080 match 16:9.
     */
    public boolean matches(Size size) {
        int gcd = gcd(size.getWidth(), size.getHeight());
        int x = size.getWidth() / gcd;
        int y = size.getHeight() / gcd;
        return numerator == x && denominator == y;
    }

    public float toFloat() {
        return (float) numerator / denominator;
    }

    @NonNull
    @Override
    public String toString() {
        return numerator + ":" + denominator;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(numerator);
        out.writeInt(denominator);
    }
}
