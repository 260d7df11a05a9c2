/*
 * Reports a failed automatic-import workflow rewrite as a WorkflowRewriteException subtype,
 * passing a message, a cause, or both straight to the parent constructor.
 */
package com.zalvevio.progene.base.workflow.control.importer;

import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;

public class AutomaticImportRewriteException extends WorkflowRewriteException {

	private static final long serialVersionUID = 1L;

	public AutomaticImportRewriteException(String message, Throwable cause) {
		super(message, cause);
	}

	public AutomaticImportRewriteException(String message) {
		super(message);
	}

	public AutomaticImportRewriteException(Throwable cause) {
		super(cause);
	}
}
