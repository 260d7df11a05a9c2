package com.zalvevio.client.thin.model.exceptions;

public class PipelineClosedException extends Exception {

    private static final long serialVersionUID = 1L;

    public PipelineClosedException() {
        super();
    }

    public PipelineClosedException(java.lang.String message) {
        super(message);
    }

    public PipelineClosedException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public PipelineClosedException(java.lang.Throwable cause) {
        super(cause);
    }
}
