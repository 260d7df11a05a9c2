package com.zalvevio.api.base.persistence;

/**
 * General exception for reporting Persistence problems (Creation, reading, writing,
 * deleting and manipulating data files on disc) 
 *
 */
public class PersistenceException extends Exception {

	/**
	 * A fixed id keeps the serialized form compatible as long as the fields stay the same.
	 */
	private static final long serialVersionUID = -8779864727869834427L;

	public PersistenceException() {
		super();
	}

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}

}
