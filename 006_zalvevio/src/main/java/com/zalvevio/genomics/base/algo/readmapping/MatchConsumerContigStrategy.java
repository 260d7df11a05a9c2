/*
 * Match-consumer strategy for contig assembly, which cannot handle circular matches. Its cluster
 * consumer index groups matches with a FinishContigClusterStrategy built from the algorithm
 * parameters. Its track consumer index is a plain TrackMatchConsumerIndexImpl over the genome.
 * allowCircularMatches always reports false, so callers of this strategy treat matches as linear.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.genomics.base.algo.assembly.cell.ClusterMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.FinishContigClusterStrategy;
import com.zalvevio.genomics.base.algo.assembly.cell.TrackMatchConsumerIndexImpl;

public class MatchConsumerContigStrategy implements MatchConsumerStrategy {

    public MatchConsumerContigStrategy() {
    }

    @Override
    public CasMatchResult.MatchConsumerIndex createClusterMatchConsumer(Genome genome, AlgoParameters algoParameters) throws InterruptedException {
        return new ClusterMatchConsumerIndex(genome, new FinishContigClusterStrategy(algoParameters));
    }

    @Override
    public CasMatchResult.MatchConsumerIndex createTrackMatchConsumer(Genome genome, AlgoParameters algoParameters) throws InterruptedException {
        return new TrackMatchConsumerIndexImpl(genome);
    }

    @Override
    public boolean allowCircularMatches() {
        return false;
    }
}
