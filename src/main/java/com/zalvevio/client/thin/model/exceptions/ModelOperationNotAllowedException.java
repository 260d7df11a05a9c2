package com.zalvevio.client.thin.model.exceptions;

public class ModelOperationNotAllowedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModelOperationNotAllowedException() {
        super();
    }

    public ModelOperationNotAllowedException(java.lang.String message) {
        super(message);
    }

    public ModelOperationNotAllowedException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ModelOperationNotAllowedException(java.lang.Throwable cause) {
        super(cause);
    }
}
