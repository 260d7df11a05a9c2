package com.zalvevio.client.thin.model.exceptions;

public class CommandNotTemplateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandNotTemplateException() {
        super();
    }

    public CommandNotTemplateException(java.lang.String message) {
        super(message);
    }

    public CommandNotTemplateException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public CommandNotTemplateException(java.lang.Throwable cause) {
        super(cause);
    }
}
