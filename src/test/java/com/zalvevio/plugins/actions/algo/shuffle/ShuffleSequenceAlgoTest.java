/*
 * Runs the shuffle algorithm directly on one DNA sequence and one protein sequence, then checks
 * what comes out. The input provider declares a count of two and builds a fresh iterator over the
 * same array on each request. The collecting handler gathers the outputs in order. Residue order
 * is random, so each output is compared through its sorted residues, which checks composition
 * only.
 */
package com.zalvevio.plugins.actions.algo.shuffle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Shuffle tool (ShuffleSequenceAlgo, as ShuffleAlgoAction makes it) run by AlgoExecutor on two sequences.
 */
class ShuffleSequenceAlgoTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    /**
     * Upper-cases and then sorts the characters, so two strings compare equal exactly when they
     * hold the same residues in any order. For example, MKKLVWW sorts to KKLMVWW.
     */
    private static String sorted(String residues) {
        char[] chars = residues.toUpperCase().toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    @Test
    void eachSequenceIsShuffledIntoOneOutputWithItsCompositionAndNoFeatures() throws Exception {
        Sequence dna = FactoryManager.getInstance().getSequenceFactory().createSequence("d", "AAAACCGTTTTTTG",
                AlphabetTools.DNATYPE);
        // A plus-strand gene feature is put on the input so the test can show that the shuffled
        // copy carries no features.
        dna.addFeature(new Feature("f", new Region(0, 4, Region.STRAND_PLUS), FeatureTypes.GENE));
        Sequence protein = FactoryManager.getInstance().getSequenceFactory().createSequence("p", "MKKLVWW",
                AlphabetTools.PROTEINTYPE);
        ClcObject[] input = { dna, protein };
        ShuffleSequenceAlgo algo = new ShuffleSequenceAlgo(null);
        // Default parameters are set before the input provider is attached and the run starts.
        algo.setParameters(algo.createNewDefaultParameterObject());
        // The count given to the constructor matches the array length, and each getNewIterator
        // call starts over from the DNA sequence.
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(input.length) {
            @Override
            protected Iterator<ClcObject> getNewIterator() {
                return List.of(input).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        // The list of exceptions is asserted empty right after the run, so a failure recorded in
        // it fails the test.
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        assertEquals(List.of(), exceptions);

        assertEquals(2, handler.getOutputObjects().size());
        // Outputs are expected in input order: the DNA result first, then the protein.
        Sequence shuffledDna = (Sequence) handler.getOutputObjects().get(0);
        Sequence shuffledProtein = (Sequence) handler.getOutputObjects().get(1);
        assertEquals("d shuffled", shuffledDna.getName());
        // A4 C2 G2 T6, in whatever order
        assertEquals("AAAACCGGTTTTTT", sorted(shuffledDna.getString()));
        assertEquals(0, shuffledDna.getFeatures().size());
        assertEquals("p shuffled", shuffledProtein.getName());
        assertEquals("KKLMVWW", sorted(shuffledProtein.getString()));
        // The shuffled protein keeps the protein alphabet type, not only protein letters.
        assertEquals(AlphabetTools.PROTEINTYPE, shuffledProtein.getAlphabetType());
    }
}
