/*
 * Checked exception holding just a message and no wrapped cause; callers must catch or declare it.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

public class QueryException extends Exception {

	private static final long serialVersionUID = 8992793730027590321L;
	
	public QueryException(String message) {
		super(message);
	}

}
