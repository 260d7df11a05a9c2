package com.zalvevio.client.thin.model.exceptions;

public class WrongFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongFormatException() {
        super();
    }

    public WrongFormatException(java.lang.String message) {
        super(message);
    }

    public WrongFormatException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public WrongFormatException(java.lang.Throwable cause) {
        super(cause);
    }

    public WrongFormatException(java.io.IOException cause) {
        super(cause);
    }
}
