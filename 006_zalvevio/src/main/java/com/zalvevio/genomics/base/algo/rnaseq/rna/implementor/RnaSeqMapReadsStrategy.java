package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.algorithm.AlgoException;

/**
 * Abstract the strategy of mapping reads.
 */

public interface RnaSeqMapReadsStrategy {

    /**
     * Returns the mapping artifacts. Cancellation surfaces as InterruptedException.
     */
    RnaSeqMapReadsOutput mapReads(RnaSeqMapReadsInput input) throws InterruptedException, AlgoException;
}
