package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;

/**
 * A strategy for what matches to expect, and what to do with them.
 */
interface MatchConsumerStrategy {
    /**
     * Both factories take the genome whose chromosome indices the returned consumers are addressed
     * by.
     */
    CasMatchResult.MatchConsumerIndex createClusterMatchConsumer(Genome genome, AlgoParameters algoParameters) throws InterruptedException;

    CasMatchResult.MatchConsumerIndex createTrackMatchConsumer(Genome genome, AlgoParameters algoParameters) throws InterruptedException;

    /**
     * Tells whether matches that wrap a circular reference are expected.
     */
    boolean allowCircularMatches();
}
