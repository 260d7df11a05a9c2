package com.zalvevio.client.thin.model.exceptions;

public class ModelCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModelCreationException() {
        super();
    }

    public ModelCreationException(java.lang.String message) {
        super(message);
    }

    public ModelCreationException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ModelCreationException(java.lang.Throwable cause) {
        super(cause);
    }

    public ModelCreationException(com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFrontException cause) {
        super(cause);
    }
}
