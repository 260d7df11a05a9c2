/*
 * Detects deletions while consensus columns are walked one by one. A column starts a deletion when
 * it is non-null and non-empty, its symbol is negative, and the reference residue at that position
 * is non-negative. Each feature gets a Length, the reference symbols it spans and a reference
 * annotation. The pending flag, the feature list and the start positions come from
 * AbstractFeatureBuilder; this class supplies the start test, the feature's shape and the final
 * flush in takeFeatures.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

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

public class DeletionDetector extends AbstractFeatureBuilder {

    DeletionDetector(MatchIntersectionStatistics matchStatistics, SymbolSource symbolSource,
                     GlobalAlignment alignment, ExtractConsensusSequenceParameterInterpreter param) {
        super(matchStatistics, symbolSource, alignment, param);
    }

    @Override
    protected boolean startsFeature(int position, int residuePos, int totalPos, ConsensusColumn column) {
        if (column == null) {
            return false;
        }

        // an empty column starts no deletion
        if (ArrayTools.sum(column.getResidueCounts()) == 0) {
            return false;
        }

        byte columnSymbol = column.getSymbol();
        byte referenceSymbol = residueAt(position);
        return columnSymbol < 0 && referenceSymbol >= 0;
    }

    @Override
    protected Feature createFeature(int position, int residuePos, int totalPos, ConsensusColumn column) {
        // A negative main position is made non-negative by bitwise complement, so -4 becomes 3.
        // This ends the main region, while the cut region is the single point residuePos.
        int mainPos = alignment.getMainPosition(true, position);
        if (mainPos < 0) {
            mainPos = ~mainPos;
        }

        String refSymbols = formatRange(referencePosition, position);
        Region mainRegion = new Region(mainPosition, mainPos);
        Region cutRegion = new Region(residuePos, residuePos);
        return deletionFeature(cutRegion, mainRegion, refSymbols);
    }

    public static Feature deletionFeature(Region cutRegion, Region mainRegion, String refSymbols) {
        // Length is the last position's max minus the first position's min, so a max of 14 and a
        // min of 10 give 4.
        int length = mainRegion.getLastPos().getMax() - mainRegion.getFirstPos().getMin();
        return new Feature("Deletion", cutRegion, FeatureTypes.DELETION,
                CreateList.of(
                        new ClcKeyValue("Length", length),
                        new ClcKeyValue("Reference symbols", refSymbols),
                        referenceAnnotation(mainRegion)));
    }

    @Override
    public List<Feature> takeFeatures(int position, int residuePos, int totalPos) {
        // Flushes an open deletion by building it with a null column, then clears pending so that
        // a second call does not add it twice. The result is a copy, so clearing features
        // afterwards leaves it intact.
        if (pending) {
            pending = false;
            Feature feature = createFeature(position, residuePos, totalPos, null);
            features.add(feature);
        }

        ArrayList<Feature> result = new ArrayList<Feature>(features);
        features.clear();
        return result;
    }
}
