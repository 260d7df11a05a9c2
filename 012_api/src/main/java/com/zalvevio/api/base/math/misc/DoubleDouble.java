/*
 * A mutable pair of doubles ordered by d1 and then by d2, with equality defined through that
 * order.
 */
package com.zalvevio.api.base.math.misc;

public final class DoubleDouble implements Comparable<DoubleDouble> {
    
    public double d1;
    public double d2;
    public DoubleDouble(double d1, double d2) {
        this.d1 = d1;
        this.d2 = d2;
    }
    public static DoubleDouble with(double d1, double d2)
    {
        return new DoubleDouble(d1, d2);
    }
    @Override
    public int compareTo(DoubleDouble other) {
    	// Double.compare orders NaN above every other value and -0.0 below 0.0, so NaN equals NaN
    	// here and -0.0 differs from 0.0.
    	int n = Double.compare(d1, other.d1);
    	if (n != 0) return n;
    	return Double.compare(d2, other.d2);
    }
        
    @Override
    public boolean equals(Object o)
    {
        if (o == this) { return true; }
        if (!(o instanceof DoubleDouble)) { return false; }
        return this.compareTo((DoubleDouble) o) == 0;
    }
    @Override
    public int hashCode()
    {
        int result = 19;
        // Double.hashCode follows the bit pattern, which matches the way Double.compare separates
        // -0.0 from 0.0.
        result = 31 * result + Double.hashCode(d1);
        result = 31 * result + Double.hashCode(d2);
        return result;
    }
    @Override
    public String toString()
    {
        return "[" + d1 + ", " + d2 + "]";
    }
    
    
}
