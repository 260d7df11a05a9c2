/*
 * A ServiceException subtype with no added fields; the (message, cause) constructor keeps the
 * given message and renders the cause's stack trace as text.
 */
package com.zalvevio.client.thin.model.exceptions;

public class DeserializedException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public DeserializedException() {
        super();
    }

    public DeserializedException(String message) {
        super(message);
    }

    public DeserializedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeserializedException(Throwable cause) {
        super(cause);
    }
}
