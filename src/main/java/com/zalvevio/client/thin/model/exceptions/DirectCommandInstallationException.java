package com.zalvevio.client.thin.model.exceptions;

public class DirectCommandInstallationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DirectCommandInstallationException() {
        super();
    }

    public DirectCommandInstallationException(java.lang.String message) {
        super(message);
    }

    public DirectCommandInstallationException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public DirectCommandInstallationException(java.lang.Throwable cause) {
        super(cause);
    }
}
