package com.zalvevio.client.thin.model.exceptions;

public class SessionInvalidatedByAdminException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionInvalidatedByAdminException() {
        super();
    }

    public SessionInvalidatedByAdminException(java.lang.String message) {
        super(message);
    }

    public SessionInvalidatedByAdminException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public SessionInvalidatedByAdminException(java.lang.Throwable cause) {
        super(cause);
    }
}
