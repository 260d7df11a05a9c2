package com.zalvevio.api.base.persistence;

/*
 * Unchecked persistence exception, for situations where it's too cumbersome to react to an exceptional condition.
 */
public class PersistenceExceptionUnchecked extends RuntimeException {
    /**
     * Fixed version id for serialization. Unchecked, so callers need not declare it.
     * PersistenceIntegrityException builds on it.
     */
    private static final long serialVersionUID = 5589532077897756084L;

    public PersistenceExceptionUnchecked() {
        super();
    }

    public PersistenceExceptionUnchecked( String message ) {
        super( message );
    }

    public PersistenceExceptionUnchecked( String message, Throwable cause ) {
    	super(message, cause);
    }    
    
    public PersistenceExceptionUnchecked( Throwable cause ) {
    	super(cause);
    }    
    
}
