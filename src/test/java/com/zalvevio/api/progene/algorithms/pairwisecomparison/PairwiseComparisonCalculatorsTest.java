/*
 * Builds one three-row DNA alignment and checks the integer tables (differences, gaps, identities)
 * and the double tables (percent identity, Jukes-Cantor distance) that the calculators registered
 * under string keys build for it, along with each table's value range. Each table comes from the
 * registered kind's calculator, given the alignment and its row count. Two extra alignments cover
 * the edge cases: a pair at chance identity, and rows with no residues.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.DoublePairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.IntPairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Pairwise comparison tables of an alignment, made by the calculators the kinds in
 * PairwiseComparisonCalculators.VALUES create.
 */
class PairwiseComparisonCalculatorsTest {

    private static Alignment alignment;

    /**
     * Runs once per class; the factory manager must be set before its alignment factory is used,
     * and every test reads the same static alignment.
     */
    @BeforeAll
    static void alignment() {
        FactoryManager.setInstance(new FactoryManagerImpl());
        alignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(AlphabetTools.getDnaAlphabet(),
                new String[] { "s0", "s1", "s2" },
                new String[] { "ACGTACGTAC", "ACGTACGAAC", "ACGT--GTAC" });
    }

    private static IntPairwiseComparisonTable intTable(String key) {
        // The cast throws ClassCastException if the key's calculator builds the other table kind;
        // 3 is the alignment's row count.
        return (IntPairwiseComparisonTable) PairwiseComparisonCalculators.VALUES.get(key).createCalculator()
                .createPairwiseComparisonTable(alignment, 3, key, "");
    }

    private static DoublePairwiseComparisonTable doubleTable(String key) {
        return (DoublePairwiseComparisonTable) PairwiseComparisonCalculators.VALUES.get(key).createCalculator()
                .createPairwiseComparisonTable(alignment, 3, key, "");
    }

    @Test
    void differencesCountMismatchesAndGaps() {
        // Rows 0 and 1 differ only at column 7 (T/A); row 2 has gaps at columns 4 and 5, so it
        // differs from row 0 by 2 and from row 1 by 3.
        IntPairwiseComparisonTable table = intTable("differences");
        assertEquals(0, table.getValue(1, 1));
        assertEquals(1, table.getValue(0, 1));
        assertEquals(2, table.getValue(0, 2));
        assertEquals(3, table.getValue(2, 1));
        assertEquals(3, table.getValue(1, 2));
        assertEquals(0.0, table.getMinimumMagnitude());
        assertEquals(3.0, table.getMaximumMagnitude());
    }

    @Test
    void gapsAndIdentitiesPerPair() {
        assertEquals(0, intTable("gaps").getValue(0, 1));
        assertEquals(2, intTable("gaps").getValue(2, 0));
        assertEquals(7, intTable("identity").getValue(1, 2));
        assertEquals(10, intTable("identity").getValue(0, 0));
    }

    @Test
    void percentIdentityOverOverlappingColumns() {
        // The denominator is the number of columns where either row has a residue: rows 0 and 2
        // give 8 identities over 10 columns, 80, and rows 2 and 1 give 7/10.
        DoublePairwiseComparisonTable table = doubleTable("similarity");
        assertEquals(90.0, table.getValue(1, 0), 1e-9);
        assertEquals(80.0, table.getValue(0, 2), 1e-9);
        assertEquals(70.0, table.getValue(2, 1), 1e-9);
        assertEquals(100.0, table.getMaximumMagnitude(), 1e-9);
    }

    /** Jukes-Cantor: 0.75 * -ln(4/3 * (p - 1/4)), columns with a gap in one row left out. */
    @Test
    void jukesCantorDistanceLeavesOutGapColumns() {
        DoublePairwiseComparisonTable table = doubleTable("distance");
        assertEquals(0.75 * -Math.log(4.0 / 3 * (0.9 - 0.25)), table.getValue(0, 1), 1e-9);
        // Rows 0 and 2 match in all 8 gap-free columns, so p is 1 and the distance is 0; rows 1
        // and 2 match in 7 of those 8.
        assertEquals(0.0, table.getValue(0, 2), 1e-9);
        assertEquals(0.75 * -Math.log(4.0 / 3 * (7.0 / 8 - 0.25)), table.getValue(1, 2), 1e-9);
        assertEquals(0.0, table.getValue(2, 2), 1e-9);
    }

    @Test
    void distanceIsInfiniteAtOrBelowChanceIdentityAndLeftOutOfTheRange() {
        Alignment far = FactoryManager.getInstance().getAlignmentFactory().createAlignment(AlphabetTools.getDnaAlphabet(),
                new String[] { "a", "b" }, new String[] { "AAAA", "ACGT" });
        DoublePairwiseComparisonTable table = (DoublePairwiseComparisonTable) PairwiseComparisonCalculators.DISTANCE
                .createCalculator().createPairwiseComparisonTable(far, 2, "d", "");
        // AAAA against ACGT gives p = 1/4, so the log's argument is 0 and the distance is
        // infinite; the range keeps only the 0 diagonal.
        assertEquals(Double.POSITIVE_INFINITY, table.getValue(0, 1));
        assertEquals(0.0, table.getMaximumMagnitude());
    }

    @Test
    void percentIdentityIsUndefinedWithoutOverlapAndLeftOutOfTheRange() {
        Alignment apart = FactoryManager.getInstance().getAlignmentFactory().createAlignment(AlphabetTools.getDnaAlphabet(),
                new String[] { "a", "b", "c" }, new String[] { "ACGT", "----", "----" });
        DoublePairwiseComparisonTable table = (DoublePairwiseComparisonTable) PairwiseComparisonCalculators.SIMILARITY
                .createCalculator().createPairwiseComparisonTable(apart, 3, "s", "");
        // Two all-gap rows share no column with a residue, so identity is NaN and the range skips
        // it; the 100 comes from ACGT against itself.
        assertTrue(Double.isNaN(table.getValue(2, 1)));
        assertEquals(0.0, table.getValue(0, 1), 1e-9);
        assertEquals(0.0, table.getMinimumMagnitude(), 1e-9);
        assertEquals(100.0, table.getMaximumMagnitude(), 1e-9);
    }
}
