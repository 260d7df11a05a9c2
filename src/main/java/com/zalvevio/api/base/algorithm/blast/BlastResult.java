package com.zalvevio.api.base.algorithm.blast;

/**
 * The outcome of a blast search.
 */
public interface BlastResult {

    BlastOutputListIF getBlastOutputList();

    /**
     * @return the exception that stopped the search, or null.
     */
    Exception getFatalException();

    /**
     * @return why the search stopped before it was done, or null.
     */
    String getReasonForPrematureStop();

}
