/*
 * Checked exception reporting that a split outcome could not be determined, optionally carrying
 * the underlying cause.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

public class SplitSequenceListOutcomeException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public SplitSequenceListOutcomeException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public SplitSequenceListOutcomeException(String message) {
        super(message);
    }

}
