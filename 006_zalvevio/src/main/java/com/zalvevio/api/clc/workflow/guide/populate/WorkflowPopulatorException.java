/*
 * Unchecked exception for population failures; it wraps reference data lookup errors and keeps
 * their message and cause.
 */
package com.zalvevio.api.clc.workflow.guide.populate;

public class WorkflowPopulatorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WorkflowPopulatorException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkflowPopulatorException(String message) {
		super(message);
	}

	public WorkflowPopulatorException(Throwable cause) {
		super(cause);
	}

}
