/*
 * Mutable box for one long, ordered and compared by its numeric value.
 */
package com.zalvevio.api.base.math.misc;

public final class SingleLong implements Comparable<SingleLong> {

	public long n;
	
	public SingleLong(long n) {
		this.n = n;
	}
	
	@Override
	public int compareTo(SingleLong s) {
		return (n < s.n) ? -1 : (n == s.n ? 0 : 1);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof SingleLong)) return false;
		return n == ((SingleLong)obj).n;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low ones; e.g. n = 1L<<32 gives 1.
		return (int) (n ^ (n >>> 32));
	}
	
	@Override
	public String toString() {
		return Long.toString(n);
	}
	

	
}
