/*
 * Annotates insertions: runs of columns where the base class reads a negative reference value and
 * the consensus symbol index is non-negative, joined into insertion features on the consensus.
 * shouldAnnotatePosition and createFeature are hooks supplied to the base class, which owns the
 * open flag, the feature list, the start positions and the reference lookup they use. Each feature
 * has a zero-width reference region at referenceStart and a length annotation.
 * endOfCurrentConsensusSequence turns a run still open at the end into a feature and returns the
 * collected features.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;

import java.util.List;

public class InsertionFeatureStrategy extends AbstractConsensusFeatureStrategy {

    private static final String INSERTION_FEATURE = "Insertion";

    InsertionFeatureStrategy(final MatchIntersectionStatistics matchStatistics, final SymbolSource referenceSequence,
                             final GlobalAlignment globalAlignmnet, final ExtractConsensusSequenceParameterInterpreter parameters){
        super(matchStatistics,referenceSequence,globalAlignmnet,parameters);
    }

    @Override
    protected boolean shouldAnnotatePosition(
            final int positionInAlignment,
            final int positionInConsensus,
            final int positionInStatistics,
            final ImmutableConsensusComputation consensus) {

        // A null consensus never starts or extends an insertion.
        if (consensus==null) return false;
        byte consensusSymbol = consensus.getConsensusSymbolIndex();
        // Both tests are needed, because a negative consensus index, such as -1 for the gap slot,
        // means the consensus has no symbol here.
        return ((readReferenceAtAlignmentPosition(positionInAlignment)<0) &&
                consensusSymbol>=0);
    }

    @Override
    protected Feature createFeature(final int positionInAlignment,
                                    final int positionInConsensus,
                                    final int positionInStatistics,
                                    final ImmutableConsensusComputation consensus) {
        Region consensusRegion = new Region(consensusStart, positionInConsensus);
        Region referenceRegion = new Region(referenceStart, referenceStart); // generate empty region position for reference
        return getFeature(consensusRegion, referenceRegion);
    }

    @Override
    public List<Feature> endOfCurrentConsensusSequence(final int positionInAlignment, final int positionInConsensus, int positionInStatistics) {
        if (open) {
            // createFeature ignores its consensus argument, so passing null here is fine.
            featureList.add(createFeature(positionInAlignment, positionInConsensus, positionInStatistics,null));
        }

        // The features are copied into a new list before the shared list is cleared, so the
        // returned list survives the reset.
        List<Feature> features = CreateList.of();
        features.addAll(featureList);
        featureList.clear();
        return features;

    }

    public static Feature getFeature(final Region consensusRegion, final Region referenceRegion){
        // Length is the consensus region's last position max minus its first position min; for 10
        // and 13 it is 3.
        int length = consensusRegion.getLastPos().getMax() - consensusRegion.getFirstPos().getMin();
        return new Feature(INSERTION_FEATURE, consensusRegion, FeatureTypes.INSERTION,
                CreateList.of(
                        new ClcKeyValue("Length", length),
                        getReferenceRegionAnnotation(referenceRegion)
                ));
    }
}
