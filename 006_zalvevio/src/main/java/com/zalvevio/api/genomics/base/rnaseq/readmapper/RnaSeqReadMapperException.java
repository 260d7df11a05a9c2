/*
 * Checked exception for read mapping failures, built from a message, a cause, or both;
 * RnaSeqReadMapperUserException extends it.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

public class RnaSeqReadMapperException extends Exception {
    private static final long serialVersionUID = 1L;

    public RnaSeqReadMapperException(String message, Throwable cause) {
        super(message, cause);
    }

    public RnaSeqReadMapperException(String message) {
        super(message);
    }

    public RnaSeqReadMapperException(Throwable cause) {
        super(cause);
    }
}
