package com.zalvevio.client.thin.model.exceptions;

public class ProcessNotRequeueableException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessNotRequeueableException() {
        super();
    }

    public ProcessNotRequeueableException(java.lang.String message) {
        super(message);
    }

    public ProcessNotRequeueableException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ProcessNotRequeueableException(java.lang.Throwable cause) {
        super(cause);
    }
}
