/*
 * Only its type distinguishes it from ServiceException; the four constructors match the parent's
 * and keep the message, plus a cause's stack trace as text.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ObjectNotFoundException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException() {
        super();
    }

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectNotFoundException(Throwable cause) {
        super(cause);
    }
}
