package com.zalvevio.api.base.math.misc;

public final class SingleByte implements Comparable<SingleByte> {

	public byte b;
	
	public SingleByte(byte b) {
		this.b = b;
	}
	
	public SingleByte(int n) {
		// Only the low 8 bits are kept: 300 becomes 44 and 200 becomes -56.
		this.b = (byte) n;
	}
	
	@Override
	public int compareTo(SingleByte s) {
		// Signed order, so -56 sorts before 44.
		return (b < s.b) ? -1 : (b == s.b ? 0 : 1);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof SingleByte)) return false;
		return b == ((SingleByte)obj).b;
	}

	/**
	 * Returns the hash-code of the boxed byte.
	 */
	@Override
	public int hashCode() {
		return b;
	}
	
	/**
	 * Returns a string-representation of the boxed byte.
	 */
	@Override
	public String toString() {
		return Byte.toString(b);
	}
	

	
}
