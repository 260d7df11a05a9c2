/*
 * Rewrite-stage exception for metadata import. The rewrite contributor throws it when metadata
 * cannot be read, an iterate column is missing, or the iterate chains cannot be determined.
 */
package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;

/**
 * Exception meaning that rewriting workflows caused an error.
 */
public class ImportMetadataWorkflowRewriteException extends WorkflowRewriteException {
	
	private static final long serialVersionUID = 1L;
	
	public ImportMetadataWorkflowRewriteException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	public ImportMetadataWorkflowRewriteException(final String message) {
		super(message);
	}
	
	public ImportMetadataWorkflowRewriteException(final Throwable cause) {
		super(cause);
	}

}
