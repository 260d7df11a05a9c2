/*
 * Unchecked persistence exception with no state of its own; its four constructors pass the message
 * and cause straight to PersistenceExceptionUnchecked.
 */
package com.zalvevio.api.base.persistence;

public class PersistenceIntegrityException extends PersistenceExceptionUnchecked {
    private static final long serialVersionUID = 1L;

    public PersistenceIntegrityException() { super(); }

    public PersistenceIntegrityException(String message) { super(message); }

    public PersistenceIntegrityException(String message, Throwable cause) { super(message, cause); }

    public PersistenceIntegrityException(Throwable cause) { super(cause); }

}
