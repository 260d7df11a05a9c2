package com.zalvevio.api.base.framework;

/**
 * Something known by a class key, a string that identifies its kind.
 */
public interface Identifiable {

	/**
	 * @return the class key.
	 */
	String getClassKey();

}
