/*
 * Mutable triple of longs ordered lexicographically: n1 decides first, then n2, then n3, and
 * equals agrees with that order.
 */
package com.zalvevio.api.base.math.misc;

public final class TripleLong implements Comparable<TripleLong> {

	public long n1;
	public long n2;
	public long n3;
	
	public TripleLong(long n1, long n2, long n3) {
		this.n1 = n1;
		this.n2 = n2;
		this.n3 = n3;
	}

	public int compareTo(TripleLong tl) {
		int c = (n1 < tl.n1) ? -1 : (n1 == tl.n1 ? 0 : 1);
		// Later fields only break ties; e.g. [1,9,9] sorts before [2,0,0] because n1 already
		// differs.
		if (c == 0) c = (n2 < tl.n2) ? -1 : (n2 == tl.n2 ? 0 : 1);
		if (c == 0) c = (n3 < tl.n3) ? -1 : (n3 == tl.n3 ? 0 : 1);
		return c;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field folds its high and low halves and is mixed in with factor 31, so field order
		// changes the hash.
		result = prime * result + (int) (n1 ^ (n1 >>> 32));
		result = prime * result + (int) (n2 ^ (n2 >>> 32));
		result = prime * result + (int) (n3 ^ (n3 >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof TripleLong)) return false;
		return compareTo((TripleLong)o) == 0;
	}

	@Override
	public String toString() {
		return "[" + n1 + ", " + n2 + ", " + n3 + "]";
	}

	
	
}
