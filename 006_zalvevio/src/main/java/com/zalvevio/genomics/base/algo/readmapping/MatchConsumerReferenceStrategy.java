/*
 * Match-consumer strategy for mapping to references, where circular matches are allowed. Its
 * cluster consumer index uses a FinishReferenceClusterStrategy with the fixed
 * EmptyClusterType.CLUSTER setting rather than values from the algorithm parameters. Its track
 * consumer index is a TrackMatchConsumerIndexImpl over the genome. allowCircularMatches always
 * reports true, unlike the contig strategy.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.genomics.base.algo.assembly.cell.ClusterMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.FinishReferenceClusterStrategy;
import com.zalvevio.genomics.base.algo.assembly.cell.TrackMatchConsumerIndexImpl;

public class MatchConsumerReferenceStrategy implements MatchConsumerStrategy {

    public MatchConsumerReferenceStrategy() {
    }

    @Override
    public CasMatchResult.MatchConsumerIndex createClusterMatchConsumer(Genome genome, AlgoParameters algoParameters) throws InterruptedException {
        return new ClusterMatchConsumerIndex(genome, new FinishReferenceClusterStrategy(FinishReferenceClusterStrategy.EmptyClusterType.CLUSTER));
    }

    @Override
    public CasMatchResult.MatchConsumerIndex createTrackMatchConsumer(Genome genome, AlgoParameters algoParameters) throws InterruptedException {
        return new TrackMatchConsumerIndexImpl(genome);
    }

    @Override
    public boolean allowCircularMatches() {
        return true;
    }
}
