/*
 * Unchecked exception that MetadataColumnValuesBuilder.finish declares; extending RuntimeException
 * means callers are not forced to catch it.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public class WorkflowResultMetadataBuilderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WorkflowResultMetadataBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkflowResultMetadataBuilderException(String message) {
		super(message);
	}
}
