/*
 * A ServiceException subtype with no members beyond its serialVersionUID; given both a message and
 * a cause, the stated message wins over the cause's own message.
 */
package com.zalvevio.client.thin.model.exceptions;

public class PersistenceModelNotFoundException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public PersistenceModelNotFoundException() {
        super();
    }

    public PersistenceModelNotFoundException(String message) {
        super(message);
    }

    public PersistenceModelNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceModelNotFoundException(Throwable cause) {
        super(cause);
    }
}
