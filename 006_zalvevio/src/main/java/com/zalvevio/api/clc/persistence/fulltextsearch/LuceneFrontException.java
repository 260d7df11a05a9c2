/*
 * Checked exception for LuceneFront operations, with the four usual Exception constructor forms.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

public class LuceneFrontException extends Exception {
	private static final long serialVersionUID = 5401422721294119788L;

	public LuceneFrontException() {
	}

	public LuceneFrontException(String message, Throwable cause) {
		super(message, cause);
	}

	public LuceneFrontException(String message) {
		super(message);
	}

	public LuceneFrontException(Throwable cause) {
		super(cause);
	}

}
