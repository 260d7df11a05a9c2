/*
 * A contract for per-column recording during a consensus walk, followed by takeFeatures to collect
 * and drain the features found.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.List;

public interface FeatureCollector {
    void recordColumn(int mainPos, int residuePos, int totalPos, ConsensusColumn column);

    List<Feature> takeFeatures(int position, int residuePos, int totalPos);
}
