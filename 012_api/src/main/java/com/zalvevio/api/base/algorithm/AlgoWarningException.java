package com.zalvevio.api.base.algorithm;

import java.util.List;

/**
 * This is a special AlgoException indicating a warning rather than a plain error.
 *
 *
 */
public class AlgoWarningException extends AlgoException {

	/**
	 * Fixed serial version; changing it breaks reading instances serialized earlier.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new AlgoWarningException.
	 */
	public AlgoWarningException() {
		super();
	}
	
	/**
	 * Creates a new AlgoWarningException.
	 * @param message The error message.
	 */
	public AlgoWarningException(String message) {
		super(message);
	}
	
	
	/**
	 * Creates a new AlgoWarningException.
	 * @param message The error message.
	 * @param cause The cause of the error.
	 */
	public AlgoWarningException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Creates a new AlgoWarningException.
	 * @param cause The cause of the exception.
	 */
	public AlgoWarningException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates a new AlgoWarningException.
	 * @param messages List of error strings.
	 */
	public AlgoWarningException(List<String> messages) {
		// Passes the list straight to AlgoException. The subclass adds no state, so only its type
		// marks the warning, and any catch of AlgoException also receives it.
		super(messages);
	}

}
