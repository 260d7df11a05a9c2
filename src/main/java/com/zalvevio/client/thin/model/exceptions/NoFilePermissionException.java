package com.zalvevio.client.thin.model.exceptions;

public class NoFilePermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoFilePermissionException() {
        super();
    }

    public NoFilePermissionException(java.lang.String message) {
        super(message);
    }

    public NoFilePermissionException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public NoFilePermissionException(java.lang.Throwable cause) {
        super(cause);
    }
}
