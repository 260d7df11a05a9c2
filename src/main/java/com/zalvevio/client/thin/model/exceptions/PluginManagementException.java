package com.zalvevio.client.thin.model.exceptions;

public class PluginManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginManagementException() {
        super();
    }

    public PluginManagementException(java.lang.String message) {
        super(message);
    }

    public PluginManagementException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public PluginManagementException(java.lang.Throwable cause) {
        super(cause);
    }

    public PluginManagementException(java.lang.Exception cause) {
        super(cause);
    }

    public PluginManagementException(java.lang.Exception cause, java.lang.String message) {
        super();
    }
}
