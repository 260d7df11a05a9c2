/*
 * Checked exception LuceneFrontLocal.search throws when the index cannot be read; it carries only
 * a message.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

public class IndexException extends Exception {
	private static final long serialVersionUID = 8008438722508385173L;

	public IndexException(String message) {
		super(message);
	}
}
