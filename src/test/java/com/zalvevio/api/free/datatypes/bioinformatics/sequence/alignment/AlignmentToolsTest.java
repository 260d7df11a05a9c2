package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Pairwise comparison of two alignment rows (the counts behind identity and distance tables) and removal of columns.
 */
class AlignmentToolsTest {

    private Alignment alignment;

    @BeforeEach
    void setUp() {
        FactoryManager.setInstance(new FactoryManagerImpl());
        alignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(AlphabetTools.getDnaAlphabet(),
            new String[] { "x", "y" }, new String[] { "AC-GTA", "ACTG-C" });
    }

    @Test
    void comparesTwoRows() {
        // columns A/A C/C -/T G/G T/- A/C
        AlignmentTools.ComparisonResults results = AlignmentTools.getComparisons(alignment, 0, 1);
        assertEquals(6, results.getOverlaps());
        assertEquals(3, results.getIdentities());
        assertEquals(2, results.getGapDifferences());
        assertEquals(3, results.getDifferences());
    }

    @Test
    void removesTheColumnsOfARegion() {
        // column 2 holds the gap of x and the T of y
        AlignmentTools.removeColumns(alignment, new Region(2, 3));
        assertEquals(5, alignment.getLength());
        assertEquals("ACGTA", alignment.getSequence(0).getString());
        assertEquals("ACGC", alignment.getSequence(1).getString());
        assertEquals(1, AlignmentTools.numGapDifferences(alignment, 0, 1));
    }
}
