package com.zalvevio.progene.base.workflow.control.execution;

/**
 * Thrown if some part of a control-workflow that was excepted to be able to
 * run, failed
 */
public class ControlWorkflowExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    /**
     * Unchecked, so callers need not declare it. The cause is kept for its stack trace.
     */
    public ControlWorkflowExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    public ControlWorkflowExecutionException(final String message) {
        super(message);
    }

}
