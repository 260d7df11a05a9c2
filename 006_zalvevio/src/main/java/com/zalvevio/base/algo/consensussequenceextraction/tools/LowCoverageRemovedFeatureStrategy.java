/*
 * Records low-coverage stretches as removed-type features. A column is annotated when its coverage
 * is at or below the configured threshold. Each feature has a zero-width consensus region at
 * consensusStart, a reference region from referenceStart to the current reference position, and
 * the reference symbols read from alignmentStart to the current alignment column.
 * shouldAnnotatePosition and createFeature are hooks for the base class, which owns the open flag,
 * the feature list and the start positions.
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

import java.util.ArrayList;
import java.util.List;

public class LowCoverageRemovedFeatureStrategy extends AbstractConsensusFeatureStrategy {

    private final int lowCoverageThreshold;

    private static final String LOW_COVERAGE_REMOVAL_FEATURE = "Removed";


    LowCoverageRemovedFeatureStrategy(final MatchIntersectionStatistics matchStatistics, final SymbolSource referenceSequence,
                             final GlobalAlignment globalAlignmnet, final ExtractConsensusSequenceParameterInterpreter parameters){
        super(matchStatistics, referenceSequence, globalAlignmnet, parameters);
        lowCoverageThreshold = (int) parameters.lowCoverageThreshold.get();
    }

    @Override
    protected boolean shouldAnnotatePosition(final int positionInAlignment,
                                             final int positionInConsensus,
                                             final int positionInStatistics,
                                             final ImmutableConsensusComputation consensus) {
        // Coverage equal to the threshold counts as low; a threshold of 5 with coverage 5 is
        // annotated.
        return lowCoverageThreshold >= statistics.getMatchTotals().get(positionInStatistics);
    }

    @Override
    protected Feature createFeature(final int positionInAlignment,
                                    final int positionInConsensus,
                                    final int positionInStatistics,
                                    final ImmutableConsensusComputation consensus) {

        // Symbols are read over alignment columns, starting from alignmentStart rather than
        // referenceStart.
        String referenceSymbols = getAnnotationSequenceStr(alignmentStart, positionInAlignment);
        int referenceEnd = alignment.getMainPosition(true, positionInAlignment);
        if (referenceEnd < 0) {
            // The complement turns a negative position p into -p-1; for example -3 becomes 2.
            referenceEnd = referenceEnd ^ 0xFFFFFFFF;//bitwise complement
        }
        Region consensusRegion = new Region(consensusStart, consensusStart);
        Region referenceRegion = new Region(referenceStart, referenceEnd);
        Feature feature = getFeature(consensusRegion,referenceRegion,referenceSymbols);
        return feature;
    }

    public static Feature getFeature(Region consensusRegion, Region referenceRegion, String referenceSymbols){
        return new Feature(LOW_COVERAGE_REMOVAL_FEATURE, consensusRegion, FeatureTypes.REMOVED,
                CreateList.of(
                        new ClcKeyValue("Length (low coverage)", referenceSymbols.length()),
                        new ClcKeyValue("Reference symbols", referenceSymbols),
                        getReferenceRegionAnnotation(referenceRegion)
                ));
    }



    @Override
    public List<Feature> endOfCurrentConsensusSequence(final int positionInAlignment,final int positionInConsensus,final int positionInStatistics) {
        if (open) {
            // createFeature ignores the consensus argument, so null is passed when closing a run
            // still open at the end.
            featureList.add(createFeature(positionInAlignment, positionInConsensus, positionInStatistics,null));
        }

        // The features are copied, so the caller keeps them after the shared list is cleared.
        List<Feature> features = new ArrayList<>(featureList);
        featureList.clear();
        return features;
    }
}
