/*
 * A checked exception that only forwards a message, a cause or both to Exception and adds no
 * fields.
 */
package com.zalvevio.api.server.facade.model.exception;

public class SSLManagerException extends Exception {

	private static final long serialVersionUID = 6998312742695176820L;


	public SSLManagerException(String msg) {
		super(msg);
	}

	public SSLManagerException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SSLManagerException(Throwable cause) {
		super(cause);
	}
}
