/*
 * Exercises the Translate to Protein tool through one run helper. The helper fills in default
 * parameters only when a test has not set its own, then feeds the given inputs and executes the
 * tool. It returns either the output objects or, when the executor reported any exception, the
 * exception list instead, so a refusal shows up as the returned list. Tests cover the first frame
 * alone, two frames giving a list, skipping a too-short input, and a warning for protein input.
 */
package com.zalvevio.base.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algo.translation.TranslateToProteinParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Translate to Protein tool (TranslateToProteinAlgo, as TranslateToProteinAction makes it) run by AlgoExecutor.
 */
class TranslateToProteinAlgoTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Sequence dna(String name, String residues) {
        return FactoryManager.getInstance().getSequenceFactory().createSequence(name, residues, AlphabetTools.DNATYPE);
    }

    /** Runs the tool with the parameters it has; its outputs, or the problems it was refused with. */
    private static List<?> run(Algo algo, ClcObject... input) throws Exception {
        // Defaults are filled in only when missing, so a caller such as the two-frame test can set
        // parameters first and keep its changes.
        if (algo.getParameters() == null) {
            algo.setParameters(algo.createNewDefaultParameterObject());
        }
        // A fresh iterator over the same inputs is built on every request, with the count known in
        // advance.
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(input.length) {
            @Override
            protected Iterator<ClcObject> getNewIterator() {
                return List.of(input).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        // Both branches return a List, so callers know which case they got only from what they
        // cast or check the elements to.
        return exceptions.isEmpty() ? handler.getOutputObjects() : exceptions;
    }

    @Test
    void translationOfTheFirstFrame() throws Exception {
        // ATG AAA TTT TAG translates to M K F and a stop shown as *. The trailing C is an
        // incomplete codon and adds nothing.
        Sequence protein = (Sequence) run(new TranslateToProteinAlgo(null), dna("s", "ATGAAATTTTAGC")).get(0);
        assertEquals(AlphabetTools.PROTEINTYPE, protein.getAlphabetType());
        assertEquals("MKF*", protein.getString().toUpperCase());
    }

    /** Frames +1 and -1: the reverse complement GCTAAAATTTCAT reads GCT AAA ATT TCA. */
    @Test
    void translationOfTwoFramesGivesAList() throws Exception {
        TranslateToProteinAlgo algo = new TranslateToProteinAlgo(null);
        algo.setParameters(algo.createNewDefaultParameterObject());
        // The wrapper edits the algorithm's own parameter object, switching on the -1 frame. With
        // two frames the single output becomes a list.
        new TranslateToProteinParameters(algo.getParameters()).readingframeMinus1.put(true);
        SequenceList list = (SequenceList) run(algo, dna("s", "ATGAAATTTTAGC")).get(0);
        List<String> proteins = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            proteins.add(list.getSequence(i).getString().toUpperCase());
        }
        // The +1 frame comes first, then the -1 frame.
        assertEquals(List.of("MKF*", "AKIS"), proteins);
    }

    @Test
    void translationSkipsSequencesShorterThanACodon() throws Exception {
        // AT is shorter than a codon, so it yields no protein. The first output is therefore the
        // translation of TGG TGG, which is WW.
        Sequence protein = (Sequence) run(new TranslateToProteinAlgo(null), dna("short", "AT"), dna("s", "TGGTGG")).get(0);
        assertEquals("WW", protein.getString().toUpperCase());
    }

    @Test
    void translationRefusesProteinInput() throws Exception {
        Sequence protein = FactoryManager.getInstance().getSequenceFactory().createSequence("p", "MKW", AlphabetTools.PROTEINTYPE);
        // Protein input is refused with exactly one AlgoWarningException, which run returns in
        // place of outputs.
        List<?> refused = run(new TranslateToProteinAlgo(null), protein);
        assertEquals(1, refused.size());
        assertInstanceOf(AlgoWarningException.class, refused.get(0));
    }
}
