/*
 * A plain ServiceException subtype; each constructor forwards its arguments unchanged, so the
 * message and stack trace text follow the parent's rules exactly.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ProcessNotFoundException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ProcessNotFoundException() {
        super();
    }

    public ProcessNotFoundException(String message) {
        super(message);
    }

    public ProcessNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessNotFoundException(Throwable cause) {
        super(cause);
    }
}
