/*
 * Marks stretches of the consensus where noise filtering in the consensus computation discarded
 * every read, using features of the removed type. shouldAnnotatePosition and createFeature are the
 * hooks this class supplies to its base class, which owns the open flag, the feature list and the
 * start positions they read. A feature spans referenceStart to the current reference position and
 * consensusStart to the current consensus position. endOfCurrentConsensusSequence closes any run
 * still open and hands back the features gathered for the consensus sequence that just ended.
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

/**
 * annotate positions where all reads are filtered away
 */
public final class FilterRemovalFeatureStrategy extends AbstractConsensusFeatureStrategy {

    private static final String NAME = "Removed by filter";
    private static final String TYPE = FeatureTypes.REMOVED;

    FilterRemovalFeatureStrategy(MatchIntersectionStatistics matchStatistics, SymbolSource referenceSequence,
                                        GlobalAlignment globalAlignmnet, ExtractConsensusSequenceParameterInterpreter parameters){
        super(matchStatistics,referenceSequence,globalAlignmnet,parameters);
    }

    @Override
    public List<Feature> endOfCurrentConsensusSequence(int positionInAlignment, int positionInConsensus, int positionInStatistics) {
        // A run still open at the end is closed here. The consensus argument is null, which
        // createFeature ignores, and open is cleared so the next consensus sequence starts with no
        // pending run.
        if (open) {
            featureList.add(createFeature(positionInAlignment, positionInConsensus, positionInStatistics, null));
            open = false;
        }

        // The list is copied before clearing, so the caller keeps the features while the shared
        // list is emptied for the next sequence.
        List<Feature> features = new ArrayList<>(featureList);
        featureList.clear();
        return features;
    }

    @Override
    protected boolean shouldAnnotatePosition(final int positionInAlignment,
                                             final int positionInConsensus,
                                             final int positionInStatistics,
                                             final ImmutableConsensusComputation consensus) {
        // A null consensus is never annotated.
        return (consensus!=null && consensus.filteringRemovedAllReads());
    }

    @Override
    protected Feature createFeature(final int positionInAlignment,
                                    final int positionInConsensus,
                                    final int positionInStatistics,
                                    final ImmutableConsensusComputation consensus) {
        int mainPosition = alignment.getMainPosition(true,positionInAlignment);
        // A negative main position is bitwise complemented into a non-negative one, giving -p-1;
        // for example -5 becomes 4.
        if (mainPosition<0){
            mainPosition = mainPosition^0xFFFFFFFF;//bitwise complement
        }
        return getFeature(
                new Region(referenceStart,mainPosition),
                new Region(consensusStart,positionInConsensus),
                getAnnotationSequenceStr(referenceStart,mainPosition));
    }

    /**
     * Builds the feature on the consensus region, with annotations for the reference region, the
     * reference symbols and the cause of removal. It is static and reads no instance state.
     */
    public static Feature getFeature(Region mainRegion, Region consensusRegion, String referenceSymbols){
        return new Feature(NAME, consensusRegion, TYPE,
                CreateList.of(
                        getReferenceRegionAnnotation(mainRegion),
                        new ClcKeyValue("Reference symbols", referenceSymbols),
                        new ClcKeyValue("Cause of removal", "Filtering")
                ));
    }


}
