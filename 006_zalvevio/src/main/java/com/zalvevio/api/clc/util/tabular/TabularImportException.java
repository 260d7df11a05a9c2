package com.zalvevio.api.clc.util.tabular;

/**
 * A general exception representing a failure of the import job.
 *  
 * @see com.zalvevio.api.clc.util.tabular.TabularFacade
 *
 */
public class TabularImportException extends Exception {

	private static final long serialVersionUID = 1L;

	
	/**
	 * @param message The diagnostic message.
	 * @param cause The underlying cause.
	 */
	public TabularImportException(String message, Throwable cause) {
		// This is checked, unlike TabularColumnValueException, so import callers must handle it;
		// TabularImportUserException narrows it to input errors.
		super(message, cause);
	}

	
	/**
	 * @param message The diagnostic message.
	 */
	public TabularImportException(String message) {
		super(message);
	}
	
	
	/**
	 * @param cause The underlying cause
	 */
	public TabularImportException(Throwable cause) {
		super(cause);
	}
}
