/*
 * Checked exception thrown by ClcObjectLoader.getClcObject when an input cannot become a
 * ClcObject, with the usual message and cause constructors.
 */
package com.zalvevio.api.clc.base.workflow.control;

public class ClcObjectLoaderException extends Exception {

	public ClcObjectLoaderException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;

	public ClcObjectLoaderException(String message) {
		super(message);
	}

	public ClcObjectLoaderException(Throwable cause) {
		super(cause);
	}

}
