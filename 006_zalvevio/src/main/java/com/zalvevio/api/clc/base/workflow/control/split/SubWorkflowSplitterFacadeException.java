/*
 * Unchecked exception raised by splitter facade operations, optionally wrapping the underlying
 * cause.
 */
package com.zalvevio.api.clc.base.workflow.control.split;

public class SubWorkflowSplitterFacadeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	

	public SubWorkflowSplitterFacadeException(String message, Throwable cause) {
		super(message, cause);
	}

	public SubWorkflowSplitterFacadeException(String message) {
		super(message);
	}

}
