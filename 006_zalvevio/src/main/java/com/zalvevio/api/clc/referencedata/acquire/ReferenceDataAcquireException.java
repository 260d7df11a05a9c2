package com.zalvevio.api.clc.referencedata.acquire;

/**
 * An exception occurred during reference data acquisition.
 */
public class ReferenceDataAcquireException extends Exception {

    /**
     * Needed because this checked exception is serializable through Exception.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construct an exception indicating that the reference data element cannot be acquired.
     * 
     * @param message
     *            Details of the failure.
     * @param cause
     *            Causing exception.
     */
    public ReferenceDataAcquireException(final String message, final Throwable cause) {
        // Keeps the cause, so callers can log the underlying failure alongside the message.
        super(message, cause);
    }

    /**
     * Construct an exception indicating that the reference data element cannot be acquired.
     * 
     * @param message
     *            Details of the failure.
     */
    public ReferenceDataAcquireException(final String message) {
        super(message);
    }
}
