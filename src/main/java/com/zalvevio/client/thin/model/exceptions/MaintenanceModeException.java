package com.zalvevio.client.thin.model.exceptions;

public class MaintenanceModeException extends Exception {

    private static final long serialVersionUID = 1L;

    public MaintenanceModeException() {
        super();
    }

    public MaintenanceModeException(java.lang.String message) {
        super(message);
    }

    public MaintenanceModeException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public MaintenanceModeException(java.lang.Throwable cause) {
        super(cause);
    }
}
