/*
 * Checked exception for pipeline execution failures; its three constructors pass a message, a
 * cause, or both straight to Exception.
 */
package com.zalvevio.api.clc.pipeline.internal;

public class PipelineExecutionException extends Exception {

    private static final long serialVersionUID = -4534187852130934029L;

    public PipelineExecutionException(String message) {
        super(message);
    }

    public PipelineExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public PipelineExecutionException(Throwable cause) {
        super(cause);
    }
}
