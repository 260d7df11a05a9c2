/*
 * Checked exception for tabular export failures; its three constructors pass a message, a cause or
 * both straight to Exception.
 */
package com.zalvevio.api.clc.util.tabular.export;

public class TabularExportException extends Exception {

	private static final long serialVersionUID = 1L;

	public TabularExportException(String message, Throwable cause) {
		super(message, cause);
	}

	public TabularExportException(String message) {
		super(message);
	}

	public TabularExportException(Throwable cause) {
		super(cause);
	}

}
