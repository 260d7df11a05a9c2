/*
 * A ServiceException subtype that LoginManager.isSSL declares it may throw; each of its four
 * constructors only forwards its message and cause to the parent.
 */
package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class NotLoggedInException extends ServiceException {
    private static final long serialVersionUID = -4454682847330276446L;

    public NotLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotLoggedInException(String message) {
        super(message);
    }

    public NotLoggedInException(Throwable cause) {
        super(cause);
    }

    public NotLoggedInException() {
        super();
    }
}
