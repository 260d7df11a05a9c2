package com.zalvevio.client.thin.model.exceptions;

public class SafeFileAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    public SafeFileAlreadyExistsException() {
        super();
    }

    public SafeFileAlreadyExistsException(java.lang.String message) {
        super(message);
    }

    public SafeFileAlreadyExistsException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public SafeFileAlreadyExistsException(java.lang.Throwable cause) {
        super(cause);
    }
}
