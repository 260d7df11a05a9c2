package com.zalvevio.api.base.util;

/**
 * Something with a name.
 */
public interface Named {

	/**
	 * Get the name.
	 * @return the name
	 */
	public String getName();
}
