package com.zalvevio.api.genomics.base.expression.importer;

/**
 * Thrown in case of an expression-track importer internal exception that can be ascribed to a user error in the importer
 * input or parameters. Obviously, whether the input of parameters is in error is a matter of perspective; still, if the
 * perspective is a supplier of wrong input data, this exception will be thrown.
 */
public class ExpressionTrackImporterUserException extends ExpressionTrackImporterException {
    /**
     * Fixed at 1, so serialized instances stay compatible while the field layout stays the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new ExpressionTrackImporterUserException with a message and a cause.  See superclass for details.
     *
     * @param message exception detail message
     * @param cause exception cause
     */
    public ExpressionTrackImporterUserException(String message, Throwable cause) {
        // Extends ExpressionTrackImporterException, so a handler for that type also catches user
        // errors. Catch this subclass first to report input mistakes separately from other
        // importer failures.
        super(message, cause);
    }

    /**
     * Creates a new ExpressionTrackImporterUserException with a message.  See superclass for details.
     *
     * @param message exception detail message
     */
    public ExpressionTrackImporterUserException(String message) {
        super(message);
    }


    /**
     * Creates a new ExpressionTrackImporterUserException with a cause.  See superclass for details.
     *
     * @param cause exception cause
     */
    public ExpressionTrackImporterUserException(Throwable cause) {
        super(cause);
    }
}
