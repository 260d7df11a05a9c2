/*
 * Checked exception that carries only a message string.
 */
package com.zalvevio.sql_db_api;

public class VersionNotSetException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public VersionNotSetException(String s) {
		super(s);
	}
}
