package com.zalvevio.api.base.persistence.model;

/**
 * Something with an id.
 */
public interface Identified {

	/**
	 * @return the id.
	 */
	String getId();

}
