/*
 * Subtype of RnaSeqReadMapperException, built from a message or a cause, that mapReads declares
 * separately.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

public class RnaSeqReadMapperUserException extends RnaSeqReadMapperException {
    private static final long serialVersionUID = 1L;

    public RnaSeqReadMapperUserException(String message) {
        super(message);
    }
    
    public RnaSeqReadMapperUserException(Throwable cause) {
        super(cause);
    }
}
