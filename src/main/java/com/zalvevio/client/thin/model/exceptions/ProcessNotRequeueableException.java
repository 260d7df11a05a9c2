/*
 * Behaves as ServiceException apart from its type; the stack trace text is fixed at construction
 * from the cause, though setStackTraceString can replace it later.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ProcessNotRequeueableException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ProcessNotRequeueableException() {
        super();
    }

    public ProcessNotRequeueableException(String message) {
        super(message);
    }

    public ProcessNotRequeueableException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessNotRequeueableException(Throwable cause) {
        super(cause);
    }
}
