package com.zalvevio.api.clc.referencedata;

/**
 * <p>An instance that can be used to match reference data instances with the
 * same underlying implementation. The {@link #hashCode()} and
 * {@link #equals(Object)} methods must be implemented.</p>
 */
public interface ReferenceDataEqualityKey {

	/**
	 * <p>Hash code consistent with {@link #equals(Object)}.</p>
	 * <p>This is an implementation requirement.</p>
	 */
	@Override
	public int hashCode();

	/**
	 * <p>Return true if (and only if) the other instance are representing the
	 * same underlying object, no matter what data sets, folder or groups it is
	 * associated with.</p>
	 * <p>This is an implementation requirement.</p>
	 */
	@Override
	public boolean equals( Object other );
}
