/*
 * Holds a mutable reference of any type, possibly null, with equality, hashing and text delegated
 * to the referenced object.
 */
package com.zalvevio.api.base.math.misc;

/**
 * A wrapper for a reference to support object-oriented methods like equals, hashCode and toString.
 */
public final class SingleReference<T> {
    public T r;

    /**
     * The type argument is inferred at the call site, giving a typed holder that starts empty.
     */
    public static <T>  SingleReference<T> withNull() {
        return new SingleReference<T>(null);
    }

    public static <T> SingleReference<T> with(T r) {
        return new SingleReference<T>(r);
    }

    public SingleReference(T r) {
        this.r = r;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SingleReference)) {
            return false;
        }

        // A null reference equals only another holder of null; otherwise the held object's equals
        // decides, so holders of equal strings are equal.
        return r == null ? ((SingleReference) o).r == null : r.equals(((SingleReference) o).r);
    }

    @Override
    public int hashCode() {
        return r == null ? 0 : r.hashCode();
    }

    @Override
    public String toString() {
        // String concatenation prints a null reference as null, giving [null].
        return "[" + r + "]";
    }
}
