/*
 * PersistenceException subtype for search failures, keeping both a message and the underlying
 * cause.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Being a PersistenceException, it can be caught by handlers for general persistence failures.
 */
public class SearchException extends PersistenceException {

	private static final long serialVersionUID = -3841115075781436313L;

	public SearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
