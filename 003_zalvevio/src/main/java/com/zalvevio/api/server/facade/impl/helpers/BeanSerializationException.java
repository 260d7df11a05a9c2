/*
 * Checked exception that carries either a message alone or a message together with its underlying
 * cause.
 */
package com.zalvevio.api.server.facade.impl.helpers;

public class BeanSerializationException extends Exception {

	private static final long serialVersionUID = 8822993331178493444L;

	public BeanSerializationException(String id) {
		super(id);
	}

	public BeanSerializationException(String msg, Exception cause) {
		super(msg, cause);
	}

}
