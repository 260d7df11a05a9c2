package com.zalvevio.client.thin.model.exceptions;

public class ConcurrentUpdateException extends com.zalvevio.client.thin.model.exceptions.ServiceException {

    private static final long serialVersionUID = 1L;

    public ConcurrentUpdateException() {
        super();
    }

    public ConcurrentUpdateException(java.lang.String message) {
        super(message);
    }

    public ConcurrentUpdateException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ConcurrentUpdateException(java.lang.Throwable cause) {
        super(cause);
    }
}
