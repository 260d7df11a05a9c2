package com.zalvevio.client.thin.model.exceptions;

public class CommandInstantiationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandInstantiationException() {
        super();
    }

    public CommandInstantiationException(java.lang.String message) {
        super(message);
    }

    public CommandInstantiationException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public CommandInstantiationException(java.lang.Throwable cause) {
        super(cause);
    }

    public CommandInstantiationException(java.lang.Exception cause) {
        super(cause);
    }
}
