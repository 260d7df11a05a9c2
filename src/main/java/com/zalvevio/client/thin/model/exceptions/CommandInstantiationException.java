/*
 * Adds nothing to ServiceException but its type, and is the parent of CommandNotTemplateException,
 * so catching this type also catches that one.
 */
package com.zalvevio.client.thin.model.exceptions;

public class CommandInstantiationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public CommandInstantiationException() {
        super();
    }

    public CommandInstantiationException(String message) {
        super(message);
    }

    public CommandInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandInstantiationException(Throwable cause) {
        super(cause);
    }
}
