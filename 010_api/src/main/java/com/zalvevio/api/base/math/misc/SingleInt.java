/*
 * Holds a mutable int in a public field so it can be shared and updated by reference, while
 * equality, hashing, ordering and text all follow the current value.
 */
package com.zalvevio.api.base.math.misc;

/**
 * A wrapper for an int to support object-oriented methods like equals, hashCode and toString.
 */
public final class SingleInt implements Comparable<SingleInt> {
    /**
     * Changing n while the object sits in a hash-based set or map changes its hash, so lookups
     * there will miss it.
     */
    public int n;

    public SingleInt(int n) {
        this.n = n;
    }

    /**
     * Uses plain comparisons instead of subtraction, so Integer.MIN_VALUE against 1 gives -1
     * rather than an overflowed result.
     */
    public int compareTo(SingleInt si) {
        if (n < si.n) {
            return -1;
        } else {
            return n == si.n ? 0 : 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SingleInt)) {
            return false;
        }

        return n == ((SingleInt) o).n;
    }

    @Override
    public int hashCode() {
        return n;
    }

    @Override
    public String toString() {
        return Integer.toString(n);
    }
}
