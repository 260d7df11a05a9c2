package com.zalvevio.api.base.util;

/**
 * Exception used to indicate a job is unable to be stopped
 * 
 */
public class AlreadyStoppedException extends Exception {
    private static final long serialVersionUID = -8435620474401417931L;

    
    /**
     * Checked exception; the reason becomes the exception message.
     */
    public AlreadyStoppedException(String reason) {
        super(reason);
    }

}
