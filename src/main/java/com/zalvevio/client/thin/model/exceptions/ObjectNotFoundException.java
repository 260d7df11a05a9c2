package com.zalvevio.client.thin.model.exceptions;

public class ObjectNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException() {
        super();
    }

    public ObjectNotFoundException(java.lang.String message) {
        super(message);
    }

    public ObjectNotFoundException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ObjectNotFoundException(java.lang.Throwable cause) {
        super(cause);
    }
}
