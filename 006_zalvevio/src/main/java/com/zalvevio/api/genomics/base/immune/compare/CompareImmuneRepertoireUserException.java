/*
 * A CompareImmuneRepertoireException subtype whose three constructors pass a message, a cause, or
 * both straight to the superclass unchanged.
 */
package com.zalvevio.api.genomics.base.immune.compare;

public class CompareImmuneRepertoireUserException extends CompareImmuneRepertoireException {

    private static final long serialVersionUID = 1L;

    public CompareImmuneRepertoireUserException(String message, Throwable cause) {
        super(message, cause);
    }

    public CompareImmuneRepertoireUserException(String message) {
        super(message);
    }

    public CompareImmuneRepertoireUserException(Throwable cause) {
        super(cause);
    }
}
