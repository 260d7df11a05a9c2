/*
 * Unchecked base exception for failures while building the composite workflow graph; each
 * constructor passes its message, cause or both unchanged to RuntimeException.
 */
package com.zalvevio.progene.base.workflow.control.split;

/**
 * Super class of exceptions thrown by {@link CompositeWorkflowGraph}.
 */
public class CompositeWorkflowGraphException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CompositeWorkflowGraphException(String message, Throwable cause) {
        super(message, cause);
    }

    public CompositeWorkflowGraphException(String message) {
        super(message);
    }

    public CompositeWorkflowGraphException(Throwable cause) {
        super(cause);
    }

}
