/*
 * Reports as deletion features the runs of alignment columns where reads were counted, the
 * consensus symbol index is negative and the reference has a residue. The base class opens a run
 * at the first such column and closes it at the next column that is not one. createFeature then
 * places a zero-width feature at that consensus position, annotated with the length, the reference
 * symbols and the reference region.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.ArrayTools;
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

public class DeletionFeatureStrategy extends AbstractConsensusFeatureStrategy {

    private static final String DELETION_FEATURE = "Deletion";

    DeletionFeatureStrategy(MatchIntersectionStatistics matchStatistics, SymbolSource referenceSequence, GlobalAlignment globalAlignmnet, ExtractConsensusSequenceParameterInterpreter parameters) {
        super(matchStatistics, referenceSequence, globalAlignmnet, parameters);
    }

    @Override
    protected boolean shouldAnnotatePosition(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus) {
        if (consensus == null) {
            return false;
        }
        // A column with no residue counts at all is never a deletion, so columns without coverage
        // produce no features.
        if (ArrayTools.sum(consensus.getResidueCountsColumn()) == 0) {
            return false;
        }
        byte consensusSymbol = consensus.getConsensusSymbolIndex();
        byte referenceSymbol = readReferenceAtAlignmentPosition(positionInAlignment);
        // readReferenceAtAlignmentPosition returns -1 where the reference has no position, so such
        // columns are left out.
        return consensusSymbol < 0 && referenceSymbol >= 0;
    }

    @Override
    protected Feature createFeature(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus) {
        // The reference end is the reference position of the first column after the run, decoded
        // by complement when negative, in the same way referenceStart was taken when the run
        // opened.
        int referenceEnd = alignment.getMainPosition(true, positionInAlignment);
        if (referenceEnd < 0) {
            referenceEnd = ~referenceEnd;
        }

        String referenceSymbols = getAnnotationSequenceStr(alignmentStart, positionInAlignment);
        Region referenceRegion = new Region(referenceStart, referenceEnd);
        // The deleted symbols are absent from the consensus, so the feature sits at a single
        // point: the consensus position where the run ended.
        Region consensusRegion = new Region(positionInConsensus, positionInConsensus);
        return getFeature(consensusRegion,
                referenceRegion,
                referenceSymbols);
    }

    /**
     * Length is taken from the reference region's bounds, as its last position's maximum minus its
     * first position's minimum.
     */
    public static Feature getFeature(Region consensusRegion, Region referenceRegion, String referenceSymbols) {
        return new Feature(DELETION_FEATURE,
                consensusRegion,
                FeatureTypes.DELETION,
                CreateList.of(new ClcKeyValue("Length", referenceRegion.getLastPos().getMax() - referenceRegion.getFirstPos().getMin()),
                        new ClcKeyValue("Reference symbols", referenceSymbols),
                        getReferenceRegionAnnotation(referenceRegion)));
    }

    @Override
    public List<Feature> endOfCurrentConsensusSequence(int positionInAlignment, int positionInConsensus, int positionInStatistics) {
        // open is cleared before createFeature, which does not read it. A run reaching the
        // sequence end is closed with the given end positions and a null consensus.
        if (open) {
            open = false;
            featureList.add(createFeature(positionInAlignment, positionInConsensus, positionInStatistics, null));
        }
        List<Feature> l = new ArrayList<>(featureList);
        featureList.clear();
        return l;
    }

}
