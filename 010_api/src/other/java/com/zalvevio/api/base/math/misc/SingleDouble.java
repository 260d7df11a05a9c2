/*
 * Holds a mutable double in a public field, with equality, ordering and hashing all following
 * Double's own comparison rules.
 */
package com.zalvevio.api.base.math.misc;

/**
 * A wrapper for a double to support object-oriented methods like equals, hashCode and toString.
 */
public final class SingleDouble implements Comparable<SingleDouble> {
    public double d;

    public SingleDouble(double d) {
        this.d = d;
    }

    @Override
    public int compareTo(SingleDouble sd) {
        return Double.compare(d, sd.d);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SingleDouble)) {
            return false;
        }

        // Relies on Double.compare, so NaN equals NaN and 0.0 differs from -0.0, which matches the
        // Double hash used below.
        return compareTo((SingleDouble) o) == 0;
    }

    @Override
    public int hashCode() {
        return (new Double(d)).hashCode();
    }

    @Override
    public String toString() {
        return Double.toString(d);
    }
}
