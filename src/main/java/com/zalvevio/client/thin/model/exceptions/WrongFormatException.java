/*
 * ServiceException subtype with no fields; all four constructors hand the message and cause
 * straight to the parent, so handlers distinguish it only by its type.
 */
package com.zalvevio.client.thin.model.exceptions;

public class WrongFormatException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public WrongFormatException() {
        super();
    }

    public WrongFormatException(String message) {
        super(message);
    }

    public WrongFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongFormatException(Throwable cause) {
        super(cause);
    }
}
