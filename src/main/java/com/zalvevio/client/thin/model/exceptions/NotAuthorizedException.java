/*
 * A ServiceException subtype that is also the parent of SessionInvalidatedByAdminException, so a
 * handler for this type receives both; it adds no fields.
 */
package com.zalvevio.client.thin.model.exceptions;

public class NotAuthorizedException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NotAuthorizedException() {
        super();
    }

    public NotAuthorizedException(String message) {
        super(message);
    }

    public NotAuthorizedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotAuthorizedException(Throwable cause) {
        super(cause);
    }
}
