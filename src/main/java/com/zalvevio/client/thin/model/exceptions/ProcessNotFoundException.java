package com.zalvevio.client.thin.model.exceptions;

public class ProcessNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessNotFoundException() {
        super();
    }

    public ProcessNotFoundException(java.lang.String message) {
        super(message);
    }

    public ProcessNotFoundException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ProcessNotFoundException(java.lang.Throwable cause) {
        super(cause);
    }

    public ProcessNotFoundException(java.lang.String message, com.zalvevio.api.clientserver.tools.persistence.DocumentNotFoundException cause) {
        super(message, cause);
    }
}
