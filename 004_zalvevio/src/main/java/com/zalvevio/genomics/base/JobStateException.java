package com.zalvevio.genomics.base;

/** Indicates that a job is not in the state required to proceed. */
public class JobStateException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public JobStateException(String message) {
        super(message);
    }
}
