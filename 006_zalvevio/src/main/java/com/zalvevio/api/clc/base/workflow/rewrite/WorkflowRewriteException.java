/*
 * Unchecked exception for rewrite failures. Because it extends RuntimeException, a throws clause
 * naming it is optional and callers are not forced to catch it.
 */
package com.zalvevio.api.clc.base.workflow.rewrite;

public class WorkflowRewriteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WorkflowRewriteException( final String message, final Throwable cause ) {
        super( message, cause );
    }

    public WorkflowRewriteException( final String message ) {
        super( message );
    }

    public WorkflowRewriteException( final Throwable cause ) {
        super( cause );
    }

}
