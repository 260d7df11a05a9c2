package com.zalvevio.api.base.math.misc;

/**
 * A two-fold {@code Reference} made into a compound object.
 * This class can be used if two, but not more, objects
 * need to be handled as a single object.
 * 
 * @param <T1>  reference of first type
 * @param <T2>  reference of second type
 */
public final class DoubleReference<T1,T2> {

    /**
     * Returns a new pair where the {@code first}
     * and {@code second} elements are {@code null}.
     * 
     * @return  newly created pair
     */
    public static <T1,T2> DoubleReference<T1,T2> withNull() {
        return new DoubleReference<T1,T2>(null, null);
    }

    /**
     * Creates a pair with given values.
     * No copies, clones, or references will be made.
     * 
     * @param a   reference of first type
     * @param b   reference of second type
     * @return   newly created pair
     */
    public static <T1,T2> DoubleReference<T1,T2> with(T1 a, T2 b) {
        return new DoubleReference<T1,T2>(a, b);
    }

    
    /**
     * Fields are public and mutable; a pair used as a hash key must not have them reassigned or
     * its contained objects changed.
     */
    public T1 r1;
    public T2 r2;
    
    /**
     * Private, so instances are only made through with or withNull.
     */
    private DoubleReference(T1 aFirst, T2 aSecond) {
        this.r1 = aFirst;
        this.r2 = aSecond;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) { return true; }
        // Type arguments are not checked; only the two references are compared, each by its own
        // equals, and two nulls count as equal.
        if (!(obj instanceof DoubleReference<?,?>)) { return false; }
        DoubleReference<?,?> other = (DoubleReference<?,?>) obj;
        return
               (this.r1 == null ? other.r1 == null : this.r1.equals(other.r1))
            && (this.r2 == null ? other.r2 == null : this.r2.equals(other.r2));
    }

    @Override
    public int hashCode()
    {
        int result = 19;
        // A null element contributes 0, matching equals, where two nulls are equal.
        result = 31 * result + (r1 == null ? 0 : r1.hashCode());
        result = 31 * result + (r2 == null ? 0 : r2.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        return "[" + r1 + ", " + r2 + "]";
    }

}
