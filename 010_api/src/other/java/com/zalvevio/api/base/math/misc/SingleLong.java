/*
 * Holds a mutable long in a public field, with equality, hashing, ordering and text based on its
 * current value.
 */
package com.zalvevio.api.base.math.misc;

/**
 * A wrapper for a long to support object-oriented methods like equals, hashCode and toString.
 */
public final class SingleLong implements Comparable<SingleLong> {
    public long n;

    public SingleLong(long n) {
        this.n = n;
    }

    @Override
    public int compareTo(SingleLong sl) {
        // Yields -1, 0 or 1 from plain comparisons, so extreme values cannot overflow as a
        // subtraction would.
        int comparison = n < sl.n ? -1 : n == sl.n ? 0 : 1;

        if (comparison < 0) {
            return -1;
        } else {
            return n == sl.n ? 0 : 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SingleLong)) {
            return false;
        }

        // Equal exactly when both values are equal, agreeing with compareTo returning 0.
        return (n < ((SingleLong) o).n ? -1 : n == ((SingleLong) o).n ? 0 : 1) == 0;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32 with XOR; for n = 1L << 32 the result is 1.
        return (int) (n ^ (n >>> 32));
    }

    @Override
    public String toString() {
        return Long.toString(n);
    }
}
