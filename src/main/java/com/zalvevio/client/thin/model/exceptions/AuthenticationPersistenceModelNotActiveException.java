/*
 * A ServiceException subtype with no state of its own. Its four constructors match
 * ServiceException's, so a null cause leaves both the message and the stack trace text null.
 */
package com.zalvevio.client.thin.model.exceptions;

public class AuthenticationPersistenceModelNotActiveException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public AuthenticationPersistenceModelNotActiveException() {
        super();
    }

    public AuthenticationPersistenceModelNotActiveException(String message) {
        super(message);
    }

    public AuthenticationPersistenceModelNotActiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationPersistenceModelNotActiveException(Throwable cause) {
        super(cause);
    }
}
