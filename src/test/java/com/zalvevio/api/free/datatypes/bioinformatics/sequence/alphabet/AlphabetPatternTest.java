package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Finding a motif on both strands of a DNA sequence, as the cloning site search and pattern search do.
 */
class AlphabetPatternTest {

    @BeforeEach
    void setUp() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    /** Each match as position and strand sign, in the order found. */
    private static String find(String pattern, AlphabetPattern.MatchMode mode, Region.Strand strand, String symbols, boolean circular) {
        Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence("s", symbols, AlphabetTools.DNATYPE);
        AlphabetMatcher matcher = AlphabetPattern.compile(pattern, AlphabetTools.getDnaAlphabet(), mode, strand).matcher(sequence, circular);
        StringBuilder found = new StringBuilder();
        while (matcher.find()) {
            found.append(' ').append(matcher.position()).append(matcher.strand().toShortString());
        }
        return found.toString().trim();
    }

    /** AAC read forward at 0 and 7, and as its reverse complement GTT at 4. */
    @Test
    void findsAMotifOnBothStrands() {
        assertEquals("0+ 4- 7+", find("AAC", AlphabetPattern.MatchMode.GTE, Region.Strand.UNDEFINED, "AACCGTTAAC", false));
    }

    /** A palindromic site reads the same on both strands and is found once, without a strand. */
    @Test
    void palindromeIsFoundOnce() {
        assertEquals("2?", find("GGATCC", AlphabetPattern.MatchMode.GTE, Region.Strand.UNDEFINED, "AAGGATCCAA", false));
    }

    @Test
    void searchKeepsToTheAskedStrand() {
        assertEquals("0+ 7+", find("AAC", AlphabetPattern.MatchMode.GTE, Region.Strand.PLUS, "AACCGTTAAC", false));
        assertEquals("4-", find("AAC", AlphabetPattern.MatchMode.GTE, Region.Strand.MINUS, "AACCGTTAAC", false));
    }

    /** An N in the pattern takes any base; an N in the sequence is no A for a specific pattern. */
    @Test
    void ambiguitySymbols() {
        assertEquals("0+ 3+ 6+", find("GNT", AlphabetPattern.MatchMode.GTE, Region.Strand.PLUS, "GATGCTGGT", false));
        assertEquals("0+", find("GAT", AlphabetPattern.MatchMode.GTE, Region.Strand.PLUS, "GATGNTGGT", false));
    }

    /** On a circular sequence a match may run over the origin: T at 5, then G, A at 0 and 1. Overlapping matches all count. */
    @Test
    void wrapsOnCircularSequencesAndFindsOverlaps() {
        assertEquals("5+", find("TGA", AlphabetPattern.MatchMode.ID, Region.Strand.PLUS, "GAACCT", true));
        assertEquals("", find("TGA", AlphabetPattern.MatchMode.ID, Region.Strand.PLUS, "GAACCT", false));
        assertEquals("0+ 1+ 2+", find("AAA", AlphabetPattern.MatchMode.ID, Region.Strand.PLUS, "AAAAA", false));
    }
}
