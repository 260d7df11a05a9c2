/*
 * A plain ServiceException subtype; a null cause passed to the Throwable constructor is accepted
 * and leaves both the message and the stack trace text null.
 */
package com.zalvevio.client.thin.model.exceptions;

public class NoFilePermissionException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NoFilePermissionException() {
        super();
    }

    public NoFilePermissionException(String message) {
        super(message);
    }

    public NoFilePermissionException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoFilePermissionException(Throwable cause) {
        super(cause);
    }
}
