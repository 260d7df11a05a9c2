/*
 * Marks runs of columns whose read coverage is at or below a configured threshold as low-coverage
 * features. The threshold and the handling mode are read from the parameters at construction.
 * shouldAnnotatePosition and createFeature are hooks supplied to the base class, which owns the
 * open flag, the feature list and the start positions. Under REMOVE handling the feature has zero
 * width at consensusStart; otherwise it spans the run in the consensus. In both cases the
 * reference span and its length are annotated.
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

public class LowCoverageFeatureStrategy  extends AbstractConsensusFeatureStrategy {
    private final int lowCoverageThreshold;
    private final boolean remove;

    LowCoverageFeatureStrategy(final MatchIntersectionStatistics matchStatistics, final SymbolSource referenceSequence,
                               final GlobalAlignment globalAlignmnet, final ExtractConsensusSequenceParameterInterpreter parameters){
        super(matchStatistics,referenceSequence,globalAlignmnet,parameters);
        lowCoverageThreshold = parameters.lowCoverageThreshold.get();
        // Only REMOVE handling sets remove; any other mode keeps the consensus span in the
        // feature.
        remove = parameters.lowCoverageHandling.get().equals(ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling.REMOVE);
    }

    @Override
    protected boolean shouldAnnotatePosition(final int positionInAlignment,
                                             final int positionInConsensus,
                                             final int positionInStatistics,
                                             final ImmutableConsensusComputation consensus) {
        // Coverage equal to the threshold counts as low. With a threshold of 2, a column with
        // coverage 2 is annotated and one with coverage 3 is not.
        return statistics.getMatchTotals().get(positionInStatistics)<=lowCoverageThreshold;
    }

    @Override
    protected Feature createFeature(
            final int positionInAlignment,
            final int positionInConsensus,
            final int positionInStatistics,
            final ImmutableConsensusComputation consensus) {
        int referenceEnd = alignment.getMainPosition(true,positionInAlignment);
        // A negative main position is complemented into a non-negative one, -p-1; for example -8
        // becomes 7.
        if (referenceEnd<0){
            referenceEnd = referenceEnd^0xFFFFFFFF;//bitwise complement
        }
        Feature feature = getFeature(positionInAlignment, positionInConsensus, referenceEnd);
        return feature;
    }

    private Feature getFeature(int positionInAlignment, int positionInConsensus, int referenceEnd) {
        // With remove set, both ends are consensusStart, giving a zero-width consensus region.
        Region featureRegion = new Region(consensusStart, remove ? consensusStart : positionInConsensus);
        Region referenceRegion = new Region(referenceStart, referenceEnd);
        return getFeature(featureRegion, referenceRegion);
    }

    @Override
    public List<Feature> endOfCurrentConsensusSequence(final int positionInAlignment, final int positionInConsensus, final int positionInStatistics) {
        if (open) {
            // The reference end is read from the previous column and then moved one past it. If
            // that column maps to reference position 99, the region ends at 100.
            int referenceEnd = alignment.getMainPosition(true,positionInAlignment-1);
            if (referenceEnd<0){
                referenceEnd = referenceEnd^0xFFFFFFFF;//bitwise complement
            }
            referenceEnd++;
            Feature feature = getFeature(positionInAlignment, positionInConsensus, referenceEnd);
            featureList.add(feature);
            open = false;
        }

        // Features are copied before clearing, so the returned list survives the reset of the
        // shared list.
        List<Feature> features = CreateList.of();
        features.addAll(featureList);
        featureList.clear();

        return features;
    }

    public static Feature getFeature(Region featureRegion, Region referenceRegion){
        return new Feature(FeatureTypes.LOW_COVERAGE, featureRegion, FeatureTypes.LOW_COVERAGE,
                CreateList.of(
                        new ClcKeyValue("Length (low coverage)", referenceRegion.getLastPos().getMax() - referenceRegion.getFirstPos().getMin()),
                        getReferenceRegionAnnotation(referenceRegion)
                ));
    }
}
