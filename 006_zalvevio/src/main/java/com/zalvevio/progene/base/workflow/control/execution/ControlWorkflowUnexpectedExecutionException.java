package com.zalvevio.progene.base.workflow.control.execution;

/**
 * Thrown if some part of a control-workflow that was excepted to be able to
 * run, failed in an "unexpected" way
 */
public class ControlWorkflowUnexpectedExecutionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked. It is also thrown when begin-control infos are requested from a target that has
     * none.
     */
    public ControlWorkflowUnexpectedExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    public ControlWorkflowUnexpectedExecutionException(final String message) {
        super(message);
    }

}
