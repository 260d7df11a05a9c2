/*
 * Checks SequenceTools helpers on short DNA and protein sequences. It covers reverse complement
 * with feature regions mirrored onto the minus strand, refusal of protein input, and joining with
 * later features shifted by the lengths before them. It also covers counting G and C symbols and
 * trimming stop symbols from the end of a protein. A fresh FactoryManagerImpl is installed before
 * each test because the helper creates sequences through FactoryManager.getInstance.
 */
package com.zalvevio.api.base.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Sequence jobs of the nucleotide tools: reverse complement, joining sequences, GC content, stop codon trimming.
 */
class SequenceToolsTest {

    @BeforeEach
    void setUp() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Sequence sequence(String name, String symbols, String type) {
        return FactoryManager.getInstance().getSequenceFactory().createSequence(name, symbols, type);
    }

    /** The reverse complement tool: symbols reversed and complemented, each annotation moved to the mirrored place on the other strand. */
    @Test
    void reverseComplementMovesAnnotations() {
        // AACGTTTG reversed is GTTTGCAA, and complemented that becomes CAAACGTT.
        Sequence sequence = sequence("s", "AACGTTTG", AlphabetTools.DNATYPE);
        // positions 1 and 2 ("AC"); the end of a region is exclusive
        sequence.addFeature(new Feature("f", new Region(1, 3, Region.STRAND_PLUS), FeatureTypes.GENE));

        Sequence result = SequenceTools.getReverseComplement(sequence);

        assertEquals("CAAACGTT", result.getString());
        Feature moved = result.getFeatures().get(0);
        // "AC" at 1..2 of 8 comes back as "GT" at 5..6 on the minus strand
        assertEquals(new Region(5, 7, Region.STRAND_MINUS).toString(), moved.getRegion().toString());
        // The symbols at the moved region are the complement of AC read backwards.
        assertEquals("GT", result.getString().substring(5, 7));
    }

    @Test
    void reverseComplementRefusesProtein() {
        Sequence protein = sequence("p", "MKW", AlphabetTools.PROTEINTYPE);
        // Only nucleotide input is accepted; a protein sequence makes the call throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SequenceTools.getReverseComplement(protein));
    }

    /** The join sequences tool: symbols appended in order, later annotations shifted by the length before them. */
    @Test
    void joinShiftsAnnotationsOfLaterSequences() throws InterruptedException {
        Sequence first = sequence("a", "AACGTTTG", AlphabetTools.DNATYPE);
        first.addFeature(new Feature("f", new Region(1, 3, Region.STRAND_PLUS), FeatureTypes.GENE));
        Sequence second = sequence("b", "GGC", AlphabetTools.DNATYPE);
        second.addFeature(new Feature("h", new Region(0, 2, Region.STRAND_MINUS), FeatureTypes.CDS));

        // The first sequence has 8 symbols, so the second's feature at 0..2 moves to 8..10 while
        // the first's stays at 1..3.
        Sequence joined = SequenceTools.joinSequences(List.of(first, second), NullActivity.INSTANCE);

        assertEquals("AACGTTTGGGC", joined.getString());
        assertEquals(2, joined.getFeatureCount());
        // Features are picked by type rather than index, so the test does not depend on their
        // order in the joined sequence.
        Feature cds = joined.getFeatures().stream().filter(f -> f.getType().equals(FeatureTypes.CDS)).findFirst().orElseThrow();
        assertEquals(new Region(8, 10, Region.STRAND_MINUS).toString(), cds.getRegion().toString());
        Feature gene = joined.getFeatures().stream().filter(f -> f.getType().equals(FeatureTypes.GENE)).findFirst().orElseThrow();
        assertEquals(new Region(1, 3, Region.STRAND_PLUS).toString(), gene.getRegion().toString());
    }

    @Test
    void gcContentCountsOnlyGAndC() {
        // GGCATN holds G, G and C, giving 3; A, T and N count for nothing. An empty sequence gives
        // 0 rather than an error.
        assertEquals(3, SequenceTools.getGcContents(sequence("g", "GGCATN", AlphabetTools.DNATYPE)));
        assertEquals(0, SequenceTools.getGcContents(sequence("e", "", AlphabetTools.DNATYPE)));
    }

    @Test
    void terminalStopCodonsAreRemovedOnlyAtTheEnd() {
        // Only the run of stars at the end is removed: M*K** becomes M*K, and the inner star
        // stays.
        assertEquals("M*K", SequenceTools.getWithoutTerminalStopCodons(sequence("p", "M*K**", AlphabetTools.PROTEINTYPE)).getString());
        Sequence noStop = sequence("q", "MK", AlphabetTools.PROTEINTYPE);
        // With nothing to trim, the same object comes back rather than a copy.
        assertSame(noStop, SequenceTools.getWithoutTerminalStopCodons(noStop));
    }
}
