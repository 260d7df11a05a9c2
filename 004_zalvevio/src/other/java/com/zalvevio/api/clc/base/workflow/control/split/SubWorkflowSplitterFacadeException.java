/*
 * Unchecked exception for failures in addImportersAndSplit; as a RuntimeException, callers are not
 * forced to catch it.
 */
package com.zalvevio.api.clc.base.workflow.control.split;

public class SubWorkflowSplitterFacadeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SubWorkflowSplitterFacadeException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SubWorkflowSplitterFacadeException(final String message) {
        super(message);
    }
}
