package com.zalvevio.client.thin.model.exceptions;

public class PersistenceModelNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceModelNotFoundException() {
        super();
    }

    public PersistenceModelNotFoundException(java.lang.String message) {
        super(message);
    }

    public PersistenceModelNotFoundException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public PersistenceModelNotFoundException(java.lang.Throwable cause) {
        super(cause);
    }
}
