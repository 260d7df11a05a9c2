/*
 * Mutable holder for one boolean with value-based equality and hashing.
 */
package com.zalvevio.api.base.math.misc;

public final class SingleBool {

	/**
	 * Changing it alters the results of equals and hashCode.
	 */
	public boolean b;

	public SingleBool(boolean b) {
		this.b = b;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		return o instanceof SingleBool &&
		((boolean) b == ((SingleBool) o) .b);
	}

	@Override
	public int hashCode() {
		return (b?1:0);
	}

	@Override
	public String toString() {
		return Boolean.toString(b);
	}
}
