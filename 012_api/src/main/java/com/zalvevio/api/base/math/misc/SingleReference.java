package com.zalvevio.api.base.math.misc;

public final class SingleReference<T> {
	
	/**
	 * Allocates a new reference and initializes to its non-null empty state.
	 */
	public static <T> SingleReference<T> withNull() {
		// The holder itself is non-null; only its content r is null.
		return new SingleReference<T>(null);
	}
	
	/**
	 * Allocates a new reference and initializes to contain the specified instance.
	 */
	public static <T> SingleReference<T> with(T t) {
		return new SingleReference<T>(t);
	}

	/**
	 * r is public and mutable. equals and hashCode follow it, so changing r while the holder sits
	 * in a hash set or map loses the entry.
	 */
	public T r;
	
	public SingleReference(T r) {
		this.r = r;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof SingleReference<?>)) return false;
		SingleReference<?> other = (SingleReference<?>) obj;
		return r == null ? other.r == null : r.equals(other.r);
	}

	@Override
	public int hashCode() {
		return r == null ? 0 : r.hashCode();
	}
	
	@Override
	public String toString() {
		return "[" + r + "]";
	}

}
