package com.zalvevio.client.thin.model.exceptions;

public class ServerApiPermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerApiPermissionException() {
        super();
    }

    public ServerApiPermissionException(java.lang.String message) {
        super(message);
    }

    public ServerApiPermissionException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ServerApiPermissionException(java.lang.Throwable cause) {
        super(cause);
    }
}
