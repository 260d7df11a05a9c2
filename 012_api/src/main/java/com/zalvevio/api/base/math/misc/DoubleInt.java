/*
 * Pairs two ints in one mutable, serializable object with a lexicographic order. Equality and the
 * hash code both follow the two public fields.
 */
package com.zalvevio.api.base.math.misc;

import java.io.Serializable;

/**
 * Combines two integer into one object.
 * <p>
 * Useful for replacing {@code Object} buffers
 * that hold two integer into one single allocation.
 * </p>
 */
public final class DoubleInt implements Comparable<DoubleInt>, Serializable {
	/**
	 * The identifier is fixed, so the serialization stream identifier does not depend on computed
	 * class details.
	 */
	private static final long serialVersionUID = -1739906678585411212L;
	
	public int n1;
    public int n2;
    public DoubleInt(int n1, int n2) {
        this.n1 = n1;
        this.n2 = n2;
    }
    public static DoubleInt with(int n1, int n2)
    {
        return new DoubleInt(n1, n2);
    }
    /**
     * The copy shares nothing with d, since both fields are primitives.
     */
    public DoubleInt(DoubleInt d) { n1 = d.n1; n2 = d.n2; }
    
    /**
     * Lexicographic order
     */
    @Override
    public int compareTo(DoubleInt di) {
        // Uses comparisons rather than subtraction, so extreme values such as Integer.MIN_VALUE
        // compared against 1 cannot overflow into the wrong sign.
        int c = (this.n1<di.n1 ? -1 : (this.n1 == di.n1 ? 0 : 1));
        if (c==0) {
            c = (this.n2<di.n2 ? -1 : (this.n2 == di.n2 ? 0 : 1));
        }
        return c;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) { return true; }
        if (!(o instanceof DoubleInt)) { return false; }
        return this.compareTo((DoubleInt) o) == 0;
    }
    @Override
    public int hashCode()
    {
        int result = 19;
        result = 31 * result + n1;
        result = 31 * result + n2;
        return result;
    }
    @Override
    public String toString()
    {
        return "[" + n1 + ", " + n2 + "]";
    }
    
    
}
