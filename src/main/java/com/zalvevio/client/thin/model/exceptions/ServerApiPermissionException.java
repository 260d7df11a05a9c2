/*
 * A ServiceException subtype adding no fields; the Throwable constructor copies the cause's
 * message, so when that message is non-null, both report the same text.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ServerApiPermissionException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ServerApiPermissionException() {
        super();
    }

    public ServerApiPermissionException(String message) {
        super(message);
    }

    public ServerApiPermissionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerApiPermissionException(Throwable cause) {
        super(cause);
    }
}
