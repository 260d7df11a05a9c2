package com.zalvevio.api.genomics.base.algo.variation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;

/**
 * The rules variant detection applies to each candidate: read count and frequency thresholds, support from both
 * strands, and what kind of alteration a reference/read symbol pair is.
 */
class VariationDetectionToolsTest {

    /** Min. frequency 35 %, sufficient count 20, required count 3 (advanced settings on). */
    private static final Significance ADVANCED = new Significance(10, 35, 10000, 20, 3).getAdjustedToUseAdvanced(true);

    @Test
    void frequencyThreshold() {
        // 35 % of 50 reads is 17.5: 17 reads are too few, 18 are enough
        assertFalse(VariationDetectionTools.isFrequentEnough(17, 50, ADVANCED));
        assertTrue(VariationDetectionTools.isFrequentEnough(18, 50, ADVANCED));
    }

    @Test
    void sufficientAndRequiredCounts() {
        // 20 reads of 1000 (2 %) pass on the sufficient count alone
        assertTrue(VariationDetectionTools.isFrequentEnough(20, 1000, ADVANCED));
        assertFalse(VariationDetectionTools.isFrequentEnough(19, 1000, ADVANCED));
        // 2 of 4 reads is 50 %, but 3 reads are required
        assertFalse(VariationDetectionTools.isFrequentEnough(2, 4, ADVANCED));
        // without the advanced settings only the frequency counts
        Significance basic = new Significance(10, 35, 10000, 20, 3).getAdjustedToUseAdvanced(false);
        assertTrue(VariationDetectionTools.isFrequentEnough(2, 4, basic));
        assertFalse(VariationDetectionTools.isFrequentEnough(19, 1000, basic));
    }

    /** Each strand must carry more than 5 % of the reads; no reads at all is no support. */
    @Test
    void supportFromBothDirections() {
        assertFalse(VariationDetectionTools.isSupportedInBothDirections(1, 19));
        assertTrue(VariationDetectionTools.isSupportedInBothDirections(2, 18));
        assertTrue(VariationDetectionTools.isSupportedInBothDirections(18, 2));
        assertFalse(VariationDetectionTools.isSupportedInBothDirections(19, 1));
        assertFalse(VariationDetectionTools.isSupportedInBothDirections(0, 0));
    }

    /** Reference symbol first, read symbol second; -1 is a gap. */
    @Test
    void alterationKindOfASymbolPair() {
        byte a = 0, g = 2, gap = -1;
        Snv snv = assertInstanceOf(Snv.class, VariationDetectionTools.createSequenceAlteration(7, a, g));
        assertEquals(a, snv.getReferenceSymbol());
        assertEquals(g, snv.getAlternativeSymbol());
        assertEquals(7, snv.getStart());
        assertInstanceOf(ReferenceSnv.class, VariationDetectionTools.createSequenceAlteration(7, a, a));
        assertInstanceOf(Deletion.class, VariationDetectionTools.createSequenceAlteration(7, a, gap));
        assertInstanceOf(Insertion.class, VariationDetectionTools.createSequenceAlteration(7, gap, g));
        assertInstanceOf(ReferenceInsertion.class, VariationDetectionTools.createSequenceAlteration(7, gap, gap));
    }
}
