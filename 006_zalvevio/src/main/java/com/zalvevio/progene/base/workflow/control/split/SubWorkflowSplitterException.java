/*
 * Unchecked base exception for splitter failures, extended by the element-related and sanity-check
 * variants.
 */
package com.zalvevio.progene.base.workflow.control.split;

public class SubWorkflowSplitterException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public SubWorkflowSplitterException(String message) {
		super(message);
	}
	
	/**
	 * The cause must be non-null, since its message is read to become this exception's message.
	 */
	public SubWorkflowSplitterException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public SubWorkflowSplitterException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
