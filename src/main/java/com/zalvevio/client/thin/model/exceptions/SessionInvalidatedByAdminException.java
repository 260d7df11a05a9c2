/*
 * Extends NotAuthorizedException, so code that catches NotAuthorizedException or ServiceException
 * also receives it; its four constructors pass through both parents to ServiceException unchanged.
 */
package com.zalvevio.client.thin.model.exceptions;

public class SessionInvalidatedByAdminException extends NotAuthorizedException {

    private static final long serialVersionUID = 1L;

    public SessionInvalidatedByAdminException() {
        super();
    }

    public SessionInvalidatedByAdminException(String message) {
        super(message);
    }

    public SessionInvalidatedByAdminException(String message, Throwable cause) {
        super(message, cause);
    }

    public SessionInvalidatedByAdminException(Throwable cause) {
        super(cause);
    }
}
