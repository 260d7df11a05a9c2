package com.zalvevio.api.genomics.base.immune;

/**
 * Thrown if an internal exception occurs in the immune repertoire computer.
 */
public class ImmuneRepertoireException extends Exception {

    /**
     * Fixed at 1, so serialized instances stay compatible while the field layout stays the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new ImmuneRepertoireException with a message and a cause.  See superclass for details.
     *
     * @param message exception detail message
     * @param cause   exception cause
     */
    public ImmuneRepertoireException(String message, Throwable cause) {
        // Checked exception. Each constructor only forwards to Exception, so message and cause
        // behave exactly as there.
        super(message, cause);
    }

    /**
     * Creates a new ImmuneRepertoireException with a message.  See superclass for details.
     *
     * @param message exception detail message
     */
    public ImmuneRepertoireException(String message) {
        super(message);
    }


    /**
     * Creates a new ImmuneRepertoireException with a cause.  See superclass for details.
     *
     * @param cause exception cause
     */
    public ImmuneRepertoireException(Throwable cause) {
        super(cause);
    }
}
