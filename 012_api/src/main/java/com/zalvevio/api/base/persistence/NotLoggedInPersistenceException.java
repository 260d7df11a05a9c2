package com.zalvevio.api.base.persistence;

/**
 * Thrown if an operation is attempted when user is not logged in.
 * 
 */
public class NotLoggedInPersistenceException extends PersistenceException {

	private static final long serialVersionUID = 6111385406669449261L;
	

	/**
	 * This is the only constructor, so every instance is built with a cause.
	 */
	public NotLoggedInPersistenceException(Throwable t) {
		super(t);
	}



}
