package com.zalvevio.client.thin.model.exceptions;

public class UnableToExecuteCommandException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnableToExecuteCommandException() {
        super();
    }

    public UnableToExecuteCommandException(java.lang.String message) {
        super(message);
    }

    public UnableToExecuteCommandException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public UnableToExecuteCommandException(java.lang.Throwable cause) {
        super(cause);
    }
}
