/*
 * Holds three values of independent types, built through of(...), and compares and hashes them by
 * value, allowing null in any slot. Serialization goes through Replaceable: writeReplace copies
 * the slots into a TripleValue, and restoreState copies them back into an instance made by the
 * public no-argument constructor, which is why the slots are not final.
 */
package com.zalvevio.api.base.math.misc;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.TripleValue;

import java.io.ObjectStreamException;

/**
 * A tuple of three values.
 * 
 * @param <L>
 *            The left object
 * @param <M>
 *            the middle object
 * @param <R>
 *            the right object
 */

public final class Triple<L, M, R> implements Replaceable {

	private final static String separator = unmask("");
	private final static String prefix = unmask("");

	/**
	 * Restores a masked string constant.
	 */
	private static String unmask(final String masked) {
		// Each character is XORed with the key entry at its index modulo 5, so the key repeats
		// every five characters, and the result is interned.
		final int[] key = { 38, 21, 105, 19, 42 };
		final char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

	public static <L, M, R> Triple<L, M, R> of(final L left, final M middle, final R right) {
		return new Triple<L, M, R>(left, middle, right);
	}

	private Triple(final L left, final M middle, final R right) {
		this.left = left;
		this.middle = middle;
		this.right = right;
	}

	public L left() {
		return left;
	}

	public M middle() {
		return middle;
	}

	public R right() {
		return right;
	}

	@Override
	public String toString() {
		return prefix + left + separator + middle + separator + right + "";
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Triple<?, ?, ?>))
			return false;

		final Triple<?, ?, ?> c = (Triple<?, ?, ?>) o;
		return (left == null ? c.left == null : left.equals(c.left)) && //
		        (middle == null ? c.middle == null : middle.equals(c.middle)) && //
		        (right == null ? c.right == null : right.equals(c.right));
	}

	@Override
	public int hashCode() {
		// Starts at 589 and multiplies by 31 after adding left and again after adding middle, so
		// with all three slots null the result is 589*31*31 = 566029.
		int hash = 31 * 19;
		hash = (hash + (left == null ? 0 : left.hashCode())) * 31;
		hash = (hash + (middle == null ? 0 : middle.hashCode())) * 31;
		hash = hash + (right == null ? 0 : right.hashCode());
		return hash;
	}

	private L left;
	private M middle;
	private R right;

	// For Replaceable
	public Triple() {

	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(final Object internal) throws ObjectStreamException {
		// The casts to L, M and R are unchecked, so a value of the wrong type only fails later,
		// where a slot is read as its declared type.
		final TripleValue t = (TripleValue) internal;
		left = (L) t.left;
		middle = (M) t.middle;
		right = (R) t.right;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final TripleValue t = new TripleValue();
		t.left = left;
		t.middle = middle;
		t.right = right;
		return t;
	}

}
