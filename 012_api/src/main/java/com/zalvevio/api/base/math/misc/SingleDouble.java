/*
 * Mutable box for one double whose order, equality and hash all follow Double.compare and
 * Double.hashCode, so they agree with each other.
 */
package com.zalvevio.api.base.math.misc;

public final class SingleDouble implements Comparable<SingleDouble> {

	public double d;
	
	public SingleDouble(double d) {
		this.d = d;
	}
	
	@Override
	public int compareTo(SingleDouble s) {
		return Double.compare(d, s.d);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof SingleDouble)) return false;
		// Going through Double.compare makes NaN equal to NaN, and 0.0 unequal to -0.0.
		return compareTo((SingleDouble)obj) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d);
	}
	
	@Override
	public String toString() {
		return Double.toString(d);
	}
	

	
}
