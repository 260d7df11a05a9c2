/*
 * Differs from ServiceException only in type. A stack trace is recorded as text only by the two
 * constructors that take a cause; otherwise it stays null.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ModelOperationNotAllowedException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ModelOperationNotAllowedException() {
        super();
    }

    public ModelOperationNotAllowedException(String message) {
        super(message);
    }

    public ModelOperationNotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelOperationNotAllowedException(Throwable cause) {
        super(cause);
    }
}
