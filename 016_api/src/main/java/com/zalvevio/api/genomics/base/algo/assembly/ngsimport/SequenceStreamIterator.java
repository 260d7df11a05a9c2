/*
 * Iterator contract for sequence readers: iteration plus progress reporting plus close, with one
 * unchecked exception for parse failures.
 */
package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import com.zalvevio.api.base.process.ProgressMeasurable;

import java.util.Iterator;

/**
 * Interface for iterating sequences.
 */
public interface SequenceStreamIterator<E> extends Iterator<E>, ProgressMeasurable {
    void close();

    /**
     * Unchecked so parse errors can escape Iterator methods.
     */
    public static class SequenceParseException extends RuntimeException {

        private static final long serialVersionUID = 7877613051337408725L;

        public SequenceParseException(Exception e) {
            super(e);
        }
        
        public SequenceParseException(String msg) {
            super(msg);
        }        
    }
}
