/*
 * Orders three mutable longs lexicographically, first by n1, then n2, then n3. Equals agrees with
 * that order, and toString prints the three values in brackets.
 */
package com.zalvevio.api.base.math.misc;

public final class TripleLong implements Comparable<TripleLong> {
	public long n1, n2, n3;

	public TripleLong(final long n1, final long n2, final long n3) {
		this.n1 = n1;
		this.n2 = n2;
		this.n3 = n3;
	}

	@Override
	public int compareTo(final TripleLong that) {
		int c = this.n1 < that.n1 ? -1 : this.n1 == that.n1 ? 0 : 1;
		if (c == 0) {
			c = this.n2 < that.n2 ? -1 : this.n2 == that.n2 ? 0 : 1;
		}
		if (c == 0) {
			c = this.n3 < that.n3 ? -1 : this.n3 == that.n3 ? 0 : 1;
		}
		return c;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj == this || (obj instanceof TripleLong && compareTo((TripleLong) obj) == 0);
	}

	@Override
	public int hashCode() {
		// Each long is folded to an int by XORing its high and low 32 bits before the usual
		// multiplier of 31. For (1, 2, 3) this gives 1*31+1 = 32, then 32*31+2 = 994, then
		// 994*31+3 = 30817.
		int hash = 1;
		hash = hash * 31 + (int) (n1 ^ n1 >>> 32);
		hash = hash * 31 + (int) (n2 ^ n2 >>> 32);
		hash = hash * 31 + (int) (n3 ^ n3 >>> 32);
		return hash;
	}

	private final static String separator = unmask("");

	/**
	 * Restores a masked string constant.
	 */
	private static String unmask(final String masked) {
		final int[] key = { 86, 122, 26, 79, 65 };
		final char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

	@Override
	public String toString() {
		return "[" + n1 + separator + n2 + separator + n3 + "]";
	}

}
