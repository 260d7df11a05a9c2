/*
 * Holds a mutable byte in a public field, with equality, hashing, ordering and text based on its
 * current value.
 */
package com.zalvevio.api.base.math.misc;

/**
 * A wrapper for a byte to support object-oriented methods like equals, hashCode and toString.
 */
public final class SingleByte implements Comparable<SingleByte> {
    public byte b;

    public SingleByte(byte b) {
        this.b = b;
    }

    /**
     * Keeps only the low 8 bits of the int, so 200 becomes -56 and 256 becomes 0.
     */
    public SingleByte(int b) {
        this.b = (byte) b;
    }

    @Override
    public int compareTo(SingleByte o) {
        // Compares signed byte values, so -56 orders before 1.
        if (b < o.b) {
            return -1;
        } else {
            return b == o.b ? (byte) 0 : (byte) 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SingleByte)) {
            return false;
        }

        return b == ((SingleByte) o).b;
    }

    @Override
    public int hashCode() {
        // Returns the signed value widened to int, so equal bytes always hash alike.
        return b;
    }

    @Override
    public String toString() {
        return Byte.toString(b);
    }
}
