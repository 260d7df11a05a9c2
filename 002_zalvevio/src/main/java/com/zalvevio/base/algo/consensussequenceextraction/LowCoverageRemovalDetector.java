/*
 * Turns runs of columns whose match total is at or below the low-coverage threshold into "Removed"
 * features of type REMOVED. Each feature sits at the single residue point featureStart. It records
 * the reference symbols formatted from referencePosition to the current position, their character
 * count as the length, and a reference annotation over the main region.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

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

public class LowCoverageRemovalDetector extends AbstractFeatureBuilder {
    private final int coverageThreshold;

    LowCoverageRemovalDetector(MatchIntersectionStatistics matchStatistics, SymbolSource symbolSource,
                               GlobalAlignment alignment, ExtractConsensusSequenceParameterInterpreter param) {
        super(matchStatistics, symbolSource, alignment, param);
        this.coverageThreshold = param.lowCoverageThreshold.get();
    }

    @Override
    protected boolean startsFeature(int position, int residuePos, int totalPos, ConsensusColumn column) {
        // The test is inclusive and written threshold first: a threshold of 5 with a total of 5
        // starts a feature.
        return coverageThreshold >= matchStatistics.getMatchTotals().get(totalPos);
    }

    @Override
    protected Feature createFeature(int position, int residuePos, int totalPos, ConsensusColumn column) {
        String refSymbols = formatRange(referencePosition, position);
        // A negative main position is complemented, -2 becoming 1, before it closes the main
        // region.
        int mainPos = alignment.getMainPosition(true, position);
        if (mainPos < 0) {
            mainPos = ~mainPos;
        }
        return lowCoverageRemovedFeature(
                new Region(featureStart, featureStart),
                new Region(this.mainPosition, mainPos), refSymbols);
    }

    /**
     * The Length value is the character count of refSymbols, so it depends only on the formatted
     * range string, not on either region.
     */
    public static Feature lowCoverageRemovedFeature(Region featureRegion, Region mainRegion, String refSymbols) {
        return new Feature("Removed", featureRegion, FeatureTypes.REMOVED, CreateList.of(
                new ClcKeyValue("Length (low coverage)", refSymbols.length()),
                new ClcKeyValue("Reference symbols", refSymbols),
                referenceAnnotation(mainRegion)));
    }

    @Override
    public List<Feature> takeFeatures(int position, int residuePos, int totalPos) {
        // An open run is built with a null column. The features are then copied into the result
        // and the internal list is emptied.
        if (pending) {
            Feature feature = createFeature(position, residuePos, totalPos, null);
            features.add(feature);
        }

        ArrayList<Feature> result = new ArrayList<Feature>(features);
        features.clear();
        return result;
    }
}
