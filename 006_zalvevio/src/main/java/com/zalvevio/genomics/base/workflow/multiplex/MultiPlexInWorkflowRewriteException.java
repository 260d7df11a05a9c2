/*
 * Exception thrown by the demultiplex iterate rewrite for its failures, such as unknown iterate
 * columns, conflicting nested iterates, an empty table, or tags and tables that fail to load.
 */
package com.zalvevio.genomics.base.workflow.multiplex;

import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;

/**
 * Preprocessor exception for workflow demultiplex.
 * 
 */
public class MultiPlexInWorkflowRewriteException extends WorkflowRewriteException {
	private static final long serialVersionUID = 1L;

	public MultiPlexInWorkflowRewriteException(String message, Throwable cause) {
		super(message, cause);
	}
	public MultiPlexInWorkflowRewriteException(String message) {
		super(message);
	}

	public MultiPlexInWorkflowRewriteException(Throwable cause) {
		super(cause);
	}
}
