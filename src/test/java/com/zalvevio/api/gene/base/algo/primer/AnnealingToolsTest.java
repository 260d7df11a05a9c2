package com.zalvevio.api.gene.base.algo.primer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.gene.base.algo.primer.thermodynamics.PrimerTools;

/**
 * Self-annealing scores of a primer, as the primer designer's information rows show them (A-T scores 2, G-C 3).
 */
class AnnealingToolsTest {

    private static byte[] symbols(String primer) {
        return AlphabetTools.convertToBytes(primer, AlphabetTools.getDnaAlphabet());
    }

    /** A palindrome anneals to itself over its whole length: 3 + 2 + 2 + 2 + 2 + 3. */
    @Test
    void selfEndAnnealingOfAPalindrome() {
        assertEquals(14, AnnealingTools.seaSimple(symbols("GAATTC")));
        assertEquals(14, AnnealingTools.saSimple(symbols("GAATTC")));
    }

    /** The 3' end run stops at the first pair that does not anneal; the folded pairs without it are all summed. */
    @Test
    void selfEndAnnealingStopsAtAMismatch() {
        // GATC: G-C 3, A-T 2, T-A 2, C-G 3
        assertEquals(10, AnnealingTools.seaSimple(symbols("GATC")));
        // GAAC: G-C 3, then A-A scores 0 and ends the run at each start
        assertEquals(3, AnnealingTools.seaSimple(symbols("GAAC")));
    }

    @Test
    void tooShortPrimersScoreMinusOne() {
        assertEquals(-1, AnnealingTools.seaSimple("A"));
        assertEquals(-1, AnnealingTools.saSimple(""));
    }

    /** G and C count whole, ambiguous bases half. */
    @Test
    void gcFractionCountsAmbiguousBasesHalf() {
        assertEquals(0.5, PrimerTools.getGcFraction(symbols("GCATN")), 1e-12);
    }
}
