/*
 * Differs from ServiceException only by type. Given a cause whose message is null, getMessage
 * falls back to the cause's toString, which Exception stores.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ConcurrentUpdateException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ConcurrentUpdateException() {
        super();
    }

    public ConcurrentUpdateException(String message) {
        super(message);
    }

    public ConcurrentUpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConcurrentUpdateException(Throwable cause) {
        super(cause);
    }
}
