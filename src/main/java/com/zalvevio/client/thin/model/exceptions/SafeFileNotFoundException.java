/*
 * Only its type sets it apart from ServiceException; its constructors mirror the parent's four and
 * keep the same message and stack trace handling.
 */
package com.zalvevio.client.thin.model.exceptions;

public class SafeFileNotFoundException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public SafeFileNotFoundException() {
        super();
    }

    public SafeFileNotFoundException(String message) {
        super(message);
    }

    public SafeFileNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public SafeFileNotFoundException(Throwable cause) {
        super(cause);
    }
}
