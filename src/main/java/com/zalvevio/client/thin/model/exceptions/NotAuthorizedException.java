package com.zalvevio.client.thin.model.exceptions;

public class NotAuthorizedException extends com.zalvevio.client.thin.model.exceptions.ServiceException {

    private static final long serialVersionUID = 1L;

    public NotAuthorizedException() {
        super();
    }

    public NotAuthorizedException(java.lang.String message) {
        super(message);
    }

    public NotAuthorizedException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public NotAuthorizedException(java.lang.Throwable cause) {
        super(cause);
    }
}
