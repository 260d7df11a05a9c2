package com.zalvevio.client.thin.model.exceptions;

public class AuthenticationPersistenceModelNotActiveException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationPersistenceModelNotActiveException() {
        super();
    }

    public AuthenticationPersistenceModelNotActiveException(java.lang.String message) {
        super(message);
    }

    public AuthenticationPersistenceModelNotActiveException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public AuthenticationPersistenceModelNotActiveException(java.lang.Throwable cause) {
        super(cause);
    }
}
