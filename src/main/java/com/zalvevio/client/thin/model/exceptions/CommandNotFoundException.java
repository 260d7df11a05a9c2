package com.zalvevio.client.thin.model.exceptions;

public class CommandNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandNotFoundException() {
        super();
    }

    public CommandNotFoundException(java.lang.String message) {
        super(message);
    }

    public CommandNotFoundException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public CommandNotFoundException(java.lang.Throwable cause) {
        super(cause);
    }

    public CommandNotFoundException(java.lang.String message, com.zalvevio.client.thin.model.exceptions.CommandInstantiationException cause) {
        super(message, cause);
    }
}
