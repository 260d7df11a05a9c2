package com.zalvevio.client.thin.model.exceptions;

public class DeserializedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeserializedException() {
        super();
    }

    public DeserializedException(java.lang.String message) {
        super(message);
    }

    public DeserializedException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public DeserializedException(java.lang.Throwable cause) {
        super(cause);
    }

    public DeserializedException(com.zalvevio.client.thin.model.exceptions.ThinException cause) {
        super(cause);
    }
}
