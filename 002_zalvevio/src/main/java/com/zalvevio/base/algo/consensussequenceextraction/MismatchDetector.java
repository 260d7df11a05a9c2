/*
 * Reports where the consensus differs from the reference as features of type MISC_DIFFERENCE. A
 * present, non-empty column starts a mismatch when its symbol differs from the reference residue.
 * A null column does so only when INSERT_N handling is on and the reference residue is not the
 * alphabet's most ambiguous symbol. Each feature records the reference symbols of the run, the
 * residue span and a reference annotation over the main region.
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

// collects data on mismatches between main sequence and reference
public class MismatchDetector extends AbstractFeatureBuilder {
    /**
     * Set once from the parameters; it lets null columns count as mismatches.
     */
    private final boolean insertN;

    MismatchDetector(MatchIntersectionStatistics matchStatistics, GlobalAlignment alignment, SymbolSource symbolSource,
                     ExtractConsensusSequenceParameterInterpreter param) {
        super(matchStatistics, symbolSource, alignment, param);
        insertN = param.lowCoverageHandling.get()
                .equals(ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling.INSERT_N);
    }

    @Override
    protected boolean startsFeature(int position, int residuePos, int totalPos, ConsensusColumn column) {
        byte referenceSymbol = residueAt(position);
        // Java binds && tighter than ||, so this reads as (null column, INSERT_N on and reference
        // not most ambiguous) or (column present, non-empty and its symbol differs). An empty
        // column never starts a mismatch.
        return column == null && (insertN && referenceSymbol != (symbolSource.getAlphabet().getMostAmbiguousSymbolIndex())) ||
                column != null && !column.isEmpty() && column.getSymbol() != referenceSymbol;
    }

    @Override
    protected Feature createFeature(int position, int residuePos, int totalPos, ConsensusColumn column) {
        String refSymbols = formatRange(referencePosition, position);
        // The complement maps -6 to 5, which closes the main region.
        int mainPos = alignment.getMainPosition(true, position);
        if (mainPos < 0) {
            mainPos = ~mainPos;
        }
        return mismatchFeature(new Region(featureStart, residuePos), new Region(mainPosition, mainPos),
                refSymbols);
    }

    @Override
    public List<Feature> takeFeatures(int position, int residuePos, int totalPos) {
        // Closes an open mismatch with a null column and resets pending, so repeated calls add it
        // only once.
        if (pending) {
            Feature feature = createFeature(position, residuePos, totalPos, null);
            features.add(feature);
            pending = false;
        }

        ArrayList<Feature> result = new ArrayList<Feature>(features);
        features.clear();
        return result;
    }

    // feature creation helpers
    public static Feature mismatchFeature(Region cutRegion, Region mainRegion, String refSymbols) {
        return new Feature("Reference different than consensus", cutRegion, FeatureTypes.MISC_DIFFERENCE,
                CreateList.of(
                        new ClcKeyValue("Reference symbols", refSymbols),
                        referenceAnnotation(mainRegion)));
    }
}
