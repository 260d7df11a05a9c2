package com.zalvevio.api.genomics.base.rnaseq.readmapper;

/**
 * Exception thrown when the instantiation of a read mapper fails
 */
public class RnaSeqReadMapperInstantiateException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /**
     * Unlike RnaSeqReadMapperException, this has no cause-only constructor, so a message is always
     * required.
     */
    public RnaSeqReadMapperInstantiateException(String message, Throwable cause) {
        super(message, cause);
    }

    public RnaSeqReadMapperInstantiateException(String message) {
        super(message);
    }
}
