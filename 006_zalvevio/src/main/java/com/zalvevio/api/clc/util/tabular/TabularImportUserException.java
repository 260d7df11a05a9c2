package com.zalvevio.api.clc.util.tabular;

/**
 * An exception that is expected, for which the underlying cause is large enough to disregard from being rethrown to the user.
 * 
 * This is the case for example in an invalid supplied input cell.
 * 
 * @see com.zalvevio.api.clc.util.tabular.TabularImportException
 * 
 */
public class TabularImportUserException extends TabularImportException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message The diagnostic message.
	 * @param cause The underlying cause
	 */
	public TabularImportUserException(String message, Throwable cause) {
		// This subclasses TabularImportException, so a catch of the parent also catches it; catch
		// this one first to treat bad input separately.
		super(message, cause);
	}


	/**
	 * @param message The details of the exception.
	 */
	public TabularImportUserException(String message) {
		super(message);
	}

	/**
	 * @param cause The underlying cause
	 */
	public TabularImportUserException(Throwable cause) {
		super(cause);
	}
}
