/*
 * Reports runs of consensus columns that are present but empty as "Removed by filter" features of
 * type REMOVED. A null column never starts one. Each feature covers featureStart to residuePos in
 * residue positions. It also carries a reference annotation over the main region, the reference
 * symbols of that region and a fixed filtering cause.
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

final public class FilteredRemovalDetector extends AbstractFeatureBuilder {
    /**
     * Held as a constant so that removedFeature tags each feature it builds with the REMOVED type.
     */
    private static final String removedType = FeatureTypes.REMOVED;

    FilteredRemovalDetector(MatchIntersectionStatistics matchStatistics, SymbolSource symbolSource,
                            GlobalAlignment alignment, ExtractConsensusSequenceParameterInterpreter param) {
        super(matchStatistics, symbolSource, alignment, param);
    }

    @Override
    public List<Feature> takeFeatures(int mainPos, int residuePos, int totalPos) {
        // Closes an open run before returning and resets pending afterwards. The result is copied
        // before features is cleared, so the caller keeps the features.
        if (pending) {
            Feature feature = createFeature(mainPos, residuePos, totalPos, null);
            features.add(feature);
            pending = false;
        }

        ArrayList<Feature> result = new ArrayList<Feature>(features);
        features.clear();
        return result;
    }

    @Override
    protected boolean startsFeature(int mainPos, int residuePos, int totalPos, ConsensusColumn column) {
        return column != null && column.isEmpty();
    }

    @Override
    protected Feature createFeature(int mainPos, int residuePos, int totalPos, ConsensusColumn column) {
        // A negative result is complemented, so -1 becomes 0. The same adjusted end bounds both
        // the main region and the formatted reference symbols.
        int adjPos = alignment.getMainPosition(true, mainPos);
        if (adjPos < 0) {
            adjPos = ~adjPos;
        }

        return removedFeature(new Region(mainPosition, adjPos),
                new Region(featureStart, residuePos),
                formatRange(mainPosition, adjPos));
    }

    public static Feature removedFeature(Region mainRegion, Region residueRegion, String refSymbols) {
        return new Feature("Removed by filter", residueRegion, removedType, CreateList.of(
                referenceAnnotation(mainRegion),
                new ClcKeyValue("Reference symbols", refSymbols),
                new ClcKeyValue("Cause of removal", "Filtering")));
    }
}
