package com.zalvevio.client.thin.model.exceptions;

public class NotAServerConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotAServerConfigurationException() {
        super();
    }

    public NotAServerConfigurationException(java.lang.String message) {
        super(message);
    }

    public NotAServerConfigurationException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public NotAServerConfigurationException(java.lang.Throwable cause) {
        super(cause);
    }
}
