/*
 * Detects insertions, where the consensus column has a non-negative symbol but the reference
 * residue at the main position is negative. A null column never starts one. Each feature spans
 * featureStart to residuePos in residue positions and is anchored to a single main position. Its
 * length is taken from that residue span.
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

import java.util.List;

public class InsertionDetector extends AbstractFeatureBuilder {

    InsertionDetector(MatchIntersectionStatistics matchStatistics, SymbolSource symbolSource,
                      GlobalAlignment alignment, ExtractConsensusSequenceParameterInterpreter param) {
        super(matchStatistics, symbolSource, alignment, param);
    }

    @Override
    protected boolean startsFeature(int mainPos, int residuePos, int totalPos, ConsensusColumn column) {
        if (column == null) {
            return false;
        }
        byte columnSymbol = column.getSymbol();
        byte referenceSymbol = residueAt(mainPos);
        return referenceSymbol < 0 && columnSymbol >= 0;
    }

    @Override
    protected Feature createFeature(int mainPos, int residuePos, int totalPos, ConsensusColumn column) {
        // The main region both starts and ends at the inherited mainPosition, so an insertion sits
        // at one point of the main sequence. Of the arguments, only residuePos is used.
        return insertionFeature(new Region(featureStart, residuePos),
                new Region(this.mainPosition, this.mainPosition));
    }

    @Override
    public List<Feature> takeFeatures(int position, int residuePos, int totalPos) {
        // An open run is closed by building it with a null column. The features gathered so far
        // are then copied into a fresh list before the internal list is cleared.
        if (pending) {
            Feature feature = createFeature(position, residuePos, totalPos, null);
            features.add(feature);
        }

        List<Feature> result = CreateList.of();
        result.addAll(features);
        features.clear();
        return result;
    }

    public static Feature insertionFeature(Region cutRegion, Region mainRegion) {
        // Length is the cut region's last max minus its first min; for example, 25 minus 20 gives
        // 5.
        int length = cutRegion.getLastPos().getMax() - cutRegion.getFirstPos().getMin();
        return new Feature("Insertion", cutRegion, FeatureTypes.INSERTION, CreateList.of(
                new ClcKeyValue("Length", length),
                referenceAnnotation(mainRegion)));
    }
}
