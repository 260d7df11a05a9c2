/*
 * Each test installs a fresh factory manager and builds a 26-symbol DNA sequence with one gene
 * feature. It then calls a shuffle or resampling method several times and checks only what must
 * hold for any random outcome. For shuffling, that is the counts of overlapping substrings: length
 * 1 gives the composition and length 2 the pair counts. For the Markov sample, it is the set of
 * pairs allowed by the input's transitions. The dinucleotide test also checks the output name,
 * that the output has no features, and that the input sequence and its feature are left as they
 * were.
 */
package com.zalvevio.api.free.util.bioinformatics.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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
 * The Shuffle Sequence tool's methods: mono- and di-nucleotide shuffling and resampling from a first order Markov
 * chain, on a new sequence without the annotations. Random results are checked by what each method must keep, over
 * several runs.
 */
class SequenceShuffleToolsTest {

    /**
     * The string starts with A and ends with C, and the dinucleotide test requires every shuffle
     * to keep both ends.
     */
    private static final String INPUT = "AACGTTTGCAGGATCCATGACGTAAC";

    private Sequence input;

    @BeforeEach
    void setUp() {
        // The sequence factory is reached through FactoryManager.getInstance(), so an instance
        // must be set before createSequence is called.
        FactoryManager.setInstance(new FactoryManagerImpl());
        input = FactoryManager.getInstance().getSequenceFactory().createSequence("s", INPUT, AlphabetTools.DNATYPE);
        // This single feature on positions 1 to 3 lets the tests show that the shuffled copy has
        // no features while the input keeps its one.
        input.addFeature(new Feature("f", new Region(1, 3, Region.STRAND_PLUS), FeatureTypes.GENE));
    }

    private static Map<String, Integer> count(String s, int k) {
        Map<String, Integer> counts = new TreeMap<>();
        // There are n - k + 1 windows, so 26 symbols with k = 2 give 25 pairs. A string shorter
        // than k gives an empty map.
        for (int i = 0; i + k <= s.length(); i++) {
            // The first occurrence of a window stores 1, and each repeat adds 1. Map equality
            // compares content, so two strings with the same counts are equal whatever their
            // order.
            counts.merge(s.substring(i, i + k), 1, Integer::sum);
        }
        return counts;
    }

    /** Di-nucleotide shuffling keeps every pair count, so also the first and last symbol. */
    @Test
    void dinucleotideShufflingKeepsPairCounts() throws InterruptedException {
        // Twenty runs are made because one random result could keep the pair counts by chance.
        for (int run = 0; run < 20; run++) {
            Sequence shuffled = SequenceShuffleTools.getDiResidueFrequencyShuffledSequence(null, input, NullActivity.INSTANCE);
            String s = shuffled.getString();
            // The shuffled string is the failure message, so a failing run shows which output
            // broke the counts.
            assertEquals(count(INPUT, 2), count(s, 2), s);
            assertEquals(INPUT.charAt(0), s.charAt(0));
            assertEquals(INPUT.charAt(INPUT.length() - 1), s.charAt(s.length() - 1));
            assertEquals("s shuffled", shuffled.getName());
            assertEquals(0, shuffled.getFeatures().size());
        }
        // These are checked after all runs: the input's symbols and its one feature are unchanged,
        // so each call worked on a new sequence.
        assertEquals(INPUT, input.getString());
        assertEquals(1, input.getFeatures().size());
    }

    @Test
    void mononucleotideShufflingKeepsComposition() throws InterruptedException {
        for (int run = 0; run < 5; run++) {
            Sequence shuffled = SequenceShuffleTools.getShuffledSequence(null, input, NullActivity.INSTANCE);
            assertEquals(count(INPUT, 1), count(shuffled.getString(), 1));
        }
    }

    /** In ACGTACGT... each symbol has one successor, so a first order Markov sample can only walk that cycle. */
    @Test
    void firstOrderMarkovSampleFollowsTheTransitions() throws InterruptedException {
        // Here each of A, C, G and T has exactly one successor, so the only pairs are AC, CG, GT
        // and TA.
        Sequence cycle = FactoryManager.getInstance().getSequenceFactory().createSequence("c", "ACGTACGTACGTACGTA", AlphabetTools.DNATYPE);
        for (int run = 0; run < 20; run++) {
            Sequence sampled = SequenceShuffleTools.getSampledSequenceFromFirstOrderMarkovChain(null, cycle, NullActivity.INSTANCE);
            String s = sampled.getString();
            // The sample keeps the input length of 17.
            assertEquals(17, s.length());
            // containsAll on the key set allows a sample to use fewer than the four pairs, but
            // never a pair outside the cycle.
            assertTrue(Set.of("AC", "CG", "GT", "TA").containsAll(count(s, 2).keySet()), s);
            assertEquals("c resampled", sampled.getName());
        }
    }
}
