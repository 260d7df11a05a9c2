package com.zalvevio.api.base.util;

/**
 * Something with a description.
 */
public interface Described {

	/**
	 * Get the description.
	 * @return the description
	 */
	public String getDescription();
}
