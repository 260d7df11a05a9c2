/*
 * Adds nothing to ServiceException but its type. No constructor sets the human message, so
 * getHumanMessage returns getMessage until setHumanMessage is called.
 */
package com.zalvevio.client.thin.model.exceptions;

public class PipelineClosedException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public PipelineClosedException() {
        super();
    }

    public PipelineClosedException(String message) {
        super(message);
    }

    public PipelineClosedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PipelineClosedException(Throwable cause) {
        super(cause);
    }
}
