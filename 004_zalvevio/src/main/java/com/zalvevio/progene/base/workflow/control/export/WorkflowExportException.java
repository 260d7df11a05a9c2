package com.zalvevio.progene.base.workflow.control.export;

/**
 * Thrown by methods involved the exporting of a workflow.
 */
public class WorkflowExportException extends RuntimeException {

    private static final long serialVersionUID = 1;

    /**
     * Unchecked, so callers of marshalDescriptor need not declare it.
     */
    public WorkflowExportException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
