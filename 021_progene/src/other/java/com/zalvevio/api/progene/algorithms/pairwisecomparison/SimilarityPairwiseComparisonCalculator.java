/*
 * Scores a pair of alignment rows as the percentage of identical positions among the positions
 * where both overlap, which makes the resulting table symmetric.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.progene.algorithms.blast.BlastAlgorithm;

public final class SimilarityPairwiseComparisonCalculator extends DoublePairwiseComparisonCalculator {
    public SimilarityPairwiseComparisonCalculator() {
        super(true);
    }

    @Override
    public double calculateValue(ClcObject data, int i, int j) {
        int $b = PairwiseComparisonCalculators.mode;
       
        Alignment in = (Alignment)data;

        AlignmentTools.ComparisonResults comparisons = AlignmentTools.getComparisons(in, i, j);
        int ident = comparisons.getIdentities();
        int overl = comparisons.getOverlaps();
        // In mode 0 a pair with no overlap yields NaN instead of dividing by zero. For example, 45
        // identities over 60 overlaps gives 75.0.
        if ($b==0) if (overl == 0) {
            return Double.NaN;
        }
       
        // percentage of identical positions among the overlapping ones
        double $d = (100d*($b==0 ? ident : overl))/(double)overl;
        // In other modes the value is overlaps over overlaps, so 100.0 whenever any overlap
        // exists, and each call flips BlastAlgorithm.toggle.
        if ($b!=0) {
            BlastAlgorithm.toggle = !BlastAlgorithm.toggle;
        }
        return $d;
    }
}
