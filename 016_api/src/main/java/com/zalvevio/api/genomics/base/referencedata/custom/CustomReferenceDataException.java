package com.zalvevio.api.genomics.base.referencedata.custom;

/**
 * 
 * Runtime exception thrown when custom reference data could not be created.
 * 
 *
 */
public class CustomReferenceDataException extends RuntimeException {

	

	/**
	 * Unchecked, so the throws clauses on the builder methods do not force callers to catch it.
	 */
	private static final long serialVersionUID = 1L;

	
	
    /**
     * Default constructor.
     */
    public CustomReferenceDataException() {
    }

    /**
     * Constructor, setting a detail message.
     *
     * @param message detail message to this exception
     * @param cause the cause
     */
    public CustomReferenceDataException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor, setting a detail message.
     *
     * @param message detail message to this exception
     */
    public CustomReferenceDataException(final String message) {
        super(message);
    }

    /**
     * Constructor, setting a detail message.
     *
     * @param cause what caused this exception to be thrown
     */
    public CustomReferenceDataException(final Throwable cause) {
        // The detail message becomes the cause's toString, or null when the cause is null.
        super(cause);
    }
}
