package com.zalvevio.progene.base.workflow.control.iterateunit;

/**
 * For exceptions that occur during running iterate units.
 * 
 * The Exception is intended to have a short and readable message for workbench users.
 */
public class IterateUnitException2 extends RuntimeException {
    
    /**
     * It extends RuntimeException, so methods can throw it without declaring it.
     */
    private static final long serialVersionUID = 1L;

    public IterateUnitException2(String message, Throwable cause) {
        super(message, cause);
    }

    public IterateUnitException2(String message) {
        super(message);
    }

    public IterateUnitException2(Throwable cause) {
        super(cause);
    }

}
