package com.zalvevio.client.thin.model.exceptions;

public class ProcessStillRunningException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessStillRunningException() {
        super();
    }

    public ProcessStillRunningException(java.lang.String message) {
        super(message);
    }

    public ProcessStillRunningException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ProcessStillRunningException(java.lang.Throwable cause) {
        super(cause);
    }
}
