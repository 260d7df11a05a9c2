/*
 * Marks runs of consecutive ambiguous consensus columns as ambiguous-base features on the
 * consensus. The base class opens a run at the first column whose consensus computation reports
 * isAmbiguous and closes it at the next column that does not. endOfCurrentConsensusSequence closes
 * any run still open when the sequence ends and hands back the collected features.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;

import java.util.List;

public class AmbiguousBaseFeatureStrategy extends AbstractConsensusFeatureStrategy {

    private static final String TYPE = FeatureTypes.AMBIGUOUS_BASE;
    private static final String NAME = "Ambiguous base";

    AmbiguousBaseFeatureStrategy(MatchIntersectionStatistics matchStatistics,
            SymbolSource referenceSequence,
            GlobalAlignment globalAlignmnet,
            ExtractConsensusSequenceParameterInterpreter parameters) {
        super(matchStatistics, referenceSequence, globalAlignmnet, parameters);
    }

    @Override
    public List<Feature> endOfCurrentConsensusSequence(int positionInAlignment, int positionInConsensus, int positionInStatistics) {
        // A run that reaches the end of the sequence is closed here, with the given end position
        // as its end. createFeature does not read the consensus argument, so null is passed.
        if (open) {
            featureList.add(createFeature(positionInAlignment, positionInConsensus, positionInStatistics, null));
            open = false;
        }
        // The caller gets a copy, and clearing the shared list lets the same strategy start fresh
        // on the next consensus sequence.
        List<Feature> fl = CreateList.of();
        fl.addAll(featureList);
        featureList.clear();
        return fl;
    }

    @Override
    protected boolean shouldAnnotatePosition(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus) {
        // A null computation never counts as ambiguous, so it closes any open run.
        return consensus != null && consensus.isAmbiguous();
    }

    @Override
    protected Feature createFeature(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus) {
        // Spans from the run's first consensus position to the first position after it: columns 4,
        // 5 and 6 ambiguous and closed at 7 gives Region(4, 7).
        return getFeature(new Region(this.consensusStart, positionInConsensus));
    }

    public static Feature getFeature(Region consensusRegion) {
        return new Feature(NAME,
                consensusRegion,
                TYPE,
                CreateList.of());
    }
}
