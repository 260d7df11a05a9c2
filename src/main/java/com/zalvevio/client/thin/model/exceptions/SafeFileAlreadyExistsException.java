/*
 * A stateless ServiceException subtype; when built with only a message, no cause is attached, so
 * getCause returns null and the stack trace text stays null.
 */
package com.zalvevio.client.thin.model.exceptions;

public class SafeFileAlreadyExistsException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public SafeFileAlreadyExistsException() {
        super();
    }

    public SafeFileAlreadyExistsException(String message) {
        super(message);
    }

    public SafeFileAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public SafeFileAlreadyExistsException(Throwable cause) {
        super(cause);
    }
}
