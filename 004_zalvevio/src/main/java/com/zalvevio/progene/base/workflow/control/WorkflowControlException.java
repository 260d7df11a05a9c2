/*
 * Unchecked exception for workflow control failures, created with a message and optionally the
 * underlying cause.
 */
package com.zalvevio.progene.base.workflow.control;

public class WorkflowControlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WorkflowControlException(final String message, final Throwable t) {
        super(message, t);
    }

    public WorkflowControlException(final String message) {
        super(message);
    }
}
