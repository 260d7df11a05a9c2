package com.zalvevio.api.free.util.bugsubmission;

/**
 * Special exception for reporting errors in submission process.
 *
 *
 */
public class BugSubmitException extends Exception {

    private static final long serialVersionUID = 3308688142914875189L;

    public BugSubmitException(String message) {
        super(message);
    }

    /**
     * BugSubmitter.submit wraps every exception it catches through this constructor.
     */
    public BugSubmitException(Throwable cause) {
        super(cause);
    }
}
