/*
 * Receives a consensus alignment one column at a time through readNext, then returns the features
 * found for that sequence through endOfCurrentConsensusSequence.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.List;

public interface ConsensusFeatureStrategy {
    
    void readNext(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus);
    
    List<Feature> endOfCurrentConsensusSequence(int positionInAlignment, int positionInConsensus, int positionInStatistics);
}
