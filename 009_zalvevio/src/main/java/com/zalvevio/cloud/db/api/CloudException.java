package com.zalvevio.cloud.db.api;

/**
 * Exception thrown for Cloud errors.
 */
public class CloudException extends Exception {

    private static final long serialVersionUID = 5791869934438823570L;

    /**
     * Constructor
     * 
     * @param message
     */
    public CloudException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message
     * @param cause
     */
    public CloudException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * Constructor
     * 
     * @param cause
     */
    public CloudException(Exception cause) {
        super(cause);
    }

}
