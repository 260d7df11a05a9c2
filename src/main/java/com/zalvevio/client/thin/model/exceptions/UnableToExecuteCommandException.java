/*
 * Exception type that adds no state of its own: each of its four constructors forwards the message
 * and cause unchanged to ServiceException, so callers tell it apart only by type.
 */
package com.zalvevio.client.thin.model.exceptions;

public class UnableToExecuteCommandException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public UnableToExecuteCommandException() {
        super();
    }

    public UnableToExecuteCommandException(String message) {
        super(message);
    }

    public UnableToExecuteCommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnableToExecuteCommandException(Throwable cause) {
        super(cause);
    }
}
