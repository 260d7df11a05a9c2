/*
 * Records the outcome of a BLAST run: the output list, the reason for stopping early if any, the
 * number of input queries, and a fatal exception set after construction.
 */
package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;

/**
 * An implementation of blast result
 */
public final class BlastResultImpl implements BlastResult {
    private BlastOutputList blastOutputList;
    /**
     * Public, so it can be changed directly. getQueryCount returns it.
     */
    public int queryCount = 0;
    private String reasonForPrematureStop;
    private Exception exception;
    /** Constructor */
    public BlastResultImpl(BlastOutputList blastOutputList, String msg, int inputSequenceCount) {
        this.blastOutputList = blastOutputList;
        this.reasonForPrematureStop = msg;
        this.queryCount = inputSequenceCount;
    }

    /**
     * Stays null until this setter is called.
     */
    public void setFatalException(Exception e) {
        this.exception = e;
    }

    @Override
    public Exception getFatalException() {
        return exception;
    }

    @Override
    public BlastOutputList getBlastOutputList() {
        return blastOutputList;
    }

    @Override
    public String getReasonForPrematureStop() {
        return reasonForPrematureStop;
    }

    public int getQueryCount() {
        return queryCount;
    }
}
