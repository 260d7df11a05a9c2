/*
 * Wraps a byte array in which -3 marks an unknown position, printed as '?', and -1 is printed as
 * '-'. Sequences can be cut from a longer one, checked for unknown stretches, and matched against
 * another sequence whose unknowns match anything; equality and hashing follow the bytes.
 */
package com.zalvevio.genomics.base;

import java.util.Arrays;

public class WildcardSequence {

	/**
	 * Held without copying and exposed by getBytes, so changing it also changes equality and
	 * hashing.
	 */
	private byte[] bytes;

	public WildcardSequence(byte[] bytes) {
		super();
		this.bytes = bytes;
	}

	public WildcardSequence(WildcardSequence driver, int start, int end) {
		// Arrays.copyOfRange zero-fills positions past the driver's end; the loop then sets these
		// to -3, e.g. driver length 4, start 2 and end 6 yields two known bytes followed by two
		// unknown ones.
		this(Arrays.copyOfRange(driver.bytes, start, end));
		int driverEnd = driver.getBytes().length;
		// Positions beyond the driver's end are marked unknown
		for (int i = driverEnd; i < end; i++) {
			bytes[i - start] = -3;
		}
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer("<");
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				result.append(' ');
			}
			if (bytes[i] == -3) {
				result.append('?');
			} else if (bytes[i] == -1) {
				result.append('-');
			} else {
				result.append(bytes[i]);
			}
		}
		result.append('>');
		return result.toString();
	}

	/**
	 * An empty range counts as unknown.
	 */
	public boolean isUnknownBetween(int start, int end) {
		for (int i = start; i < end; i++) {
			if (bytes[i] != -3) {
				return false;
			}
		}
		return true;
	}
	
	public boolean isFullyUnknown() {
		return isUnknownBetween(0, bytes.length);
	}

	public boolean hasUnknown() {
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == -3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the other sequence's -3 bytes act as wildcards, and the loop runs over this sequence's
	 * length, so the other must be at least as long.
	 */
	public boolean isCompatibleWith(WildcardSequence other) {
		byte[] otherBytes = other.bytes;
		for (int i = 0; i < bytes.length; i++) {
			if (otherBytes[i] != -3 && otherBytes[i] != bytes[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WildcardSequence)) {
			return false;
		}
		WildcardSequence other = (WildcardSequence) obj;
		return Arrays.equals(other.bytes, bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
