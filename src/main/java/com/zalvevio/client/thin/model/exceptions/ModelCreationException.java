/*
 * A ServiceException subtype with no state of its own; the inherited setMessage can replace the
 * message after construction, which changes what getMessage returns.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ModelCreationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ModelCreationException() {
        super();
    }

    public ModelCreationException(String message) {
        super(message);
    }

    public ModelCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelCreationException(Throwable cause) {
        super(cause);
    }
}
