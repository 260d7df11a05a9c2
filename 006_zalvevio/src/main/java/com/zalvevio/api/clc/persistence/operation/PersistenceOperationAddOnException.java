/*
 * Checked exception that a copy, move or import add-on throws when its work fails; every
 * constructor passes its message and cause straight to Exception.
 */
package com.zalvevio.api.clc.persistence.operation;

public class PersistenceOperationAddOnException extends Exception{

    private static final long serialVersionUID = 1L;

    public PersistenceOperationAddOnException() {
    }

    public PersistenceOperationAddOnException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceOperationAddOnException(String message) {
        super(message);
    }

    public PersistenceOperationAddOnException(Throwable cause) {
        super(cause);
    }
}
