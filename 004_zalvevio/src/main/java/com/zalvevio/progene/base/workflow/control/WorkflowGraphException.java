/*
 * Unchecked exception with a message and optional cause. SubWorkflowConnectionIndex throws it for
 * unknown sub-workflows, unknown keys, and graphs without a start.
 */
package com.zalvevio.progene.base.workflow.control;

public class WorkflowGraphException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WorkflowGraphException(final String message, final Throwable t) {
        super(message, t);
    }

    public WorkflowGraphException(final String message) {
        super(message);
    }
}
