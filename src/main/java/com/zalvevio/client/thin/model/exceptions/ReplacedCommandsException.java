package com.zalvevio.client.thin.model.exceptions;

public class ReplacedCommandsException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReplacedCommandsException() {
        super();
    }

    public ReplacedCommandsException(java.lang.String message) {
        super(message);
    }

    public ReplacedCommandsException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ReplacedCommandsException(java.lang.Throwable cause) {
        super(cause);
    }
}
