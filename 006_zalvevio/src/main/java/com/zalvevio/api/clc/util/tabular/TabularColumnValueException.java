package com.zalvevio.api.clc.util.tabular;

/**
 * This unchecked exception is thrown when an invalid value is retrieved from a {@link com.zalvevio.api.free.datatypes.ClcTableModel}.
 */
public class TabularColumnValueException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message The diagnostic message.
	 */
	public TabularColumnValueException(String message) {
		// This is unchecked, so callers of the TabularInterpreter getters need not declare it.
		super(message);
	}

	/**
	 * @param message The diagnostic message.
	 * @param cause The underlying cause.
	 */
	public TabularColumnValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
