package com.zalvevio.client.thin.model.exceptions;

public class SafeFileNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public SafeFileNotFoundException() {
        super();
    }

    public SafeFileNotFoundException(java.lang.String message) {
        super(message);
    }

    public SafeFileNotFoundException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public SafeFileNotFoundException(java.lang.Throwable cause) {
        super(cause);
    }

    public SafeFileNotFoundException(java.io.IOException cause) {
        super(cause);
    }
}
