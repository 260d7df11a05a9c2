/*
 * Extends CommandInstantiationException rather than ServiceException directly, so handlers of
 * either parent type receive it; each constructor passes its arguments straight up that chain.
 */
package com.zalvevio.client.thin.model.exceptions;

public class CommandNotTemplateException extends CommandInstantiationException {

    private static final long serialVersionUID = 1L;

    public CommandNotTemplateException() {
        super();
    }

    public CommandNotTemplateException(String message) {
        super(message);
    }

    public CommandNotTemplateException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandNotTemplateException(Throwable cause) {
        super(cause);
    }
}
