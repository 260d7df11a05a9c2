/*
 * A plain ServiceException subtype; the String constructor stores only the message, so the stack
 * trace text stays null because no cause is given.
 */
package com.zalvevio.client.thin.model.exceptions;

public class CommandNotFoundException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public CommandNotFoundException() {
        super();
    }

    public CommandNotFoundException(String message) {
        super(message);
    }

    public CommandNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandNotFoundException(Throwable cause) {
        super(cause);
    }
}
