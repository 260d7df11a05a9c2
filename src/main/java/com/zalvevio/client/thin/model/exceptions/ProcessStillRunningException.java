/*
 * A ServiceException subtype without state of its own; a cause with an empty stack trace yields
 * text holding only the cause's toString line.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ProcessStillRunningException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ProcessStillRunningException() {
        super();
    }

    public ProcessStillRunningException(String message) {
        super(message);
    }

    public ProcessStillRunningException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessStillRunningException(Throwable cause) {
        super(cause);
    }
}
