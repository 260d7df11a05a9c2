/*
 * Checked exception for spike-in processing failures, carrying a message and optionally the
 * underlying cause.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.spikein;

public class SpikeInException extends Exception {

    private static final long serialVersionUID = 1L;

    public SpikeInException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public SpikeInException(String message) {
        super(message);
    }
    
}
