/*
 * Tests the Create Alignment tool with default parameters, through a run helper that returns the
 * outputs or, when the executor reported problems, the exception list. One test aligns two DNA
 * sequences that differ by a single missing base and checks, column by column, where the shorter
 * one is placed. The other test checks the warning messages for too few sequences and for mixed
 * nucleotide and protein input.
 */
package com.zalvevio.base.algo.alignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Create Alignment tool (AlignmentAlgo) run by AlgoExecutor with its default parameters.
 */
class AlignmentAlgoTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Sequence sequence(String name, String residues, String type) {
        return FactoryManager.getInstance().getSequenceFactory().createSequence(name, residues, type);
    }

    /** Runs the tool with its default parameters; its outputs, or the problems it was refused with. */
    private static List<?> run(ClcObject... input) throws Exception {
        // A new tool is made on every call, so the two runs in the refusal test share no state.
        Algo algo = new AlignmentAlgo(null);
        algo.setParameters(algo.createNewDefaultParameterObject());
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(input.length) {
            @Override
            protected Iterator<ClcObject> getNewIterator() {
                return List.of(input).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        // Any exception replaces the outputs in the returned list, so the refusal test can inspect
        // the warnings directly.
        return exceptions.isEmpty() ? handler.getOutputObjects() : exceptions;
    }

    /** ACGACGT is ACGTACGT without its first T: the only gap-free match puts one gap in column 4. */
    @Test
    void twoSequencesAreAlignedWithOneGap() throws Exception {
        List<?> out = run(sequence("first", "ACGTACGT", AlphabetTools.DNATYPE), sequence("second", "ACGACGT", AlphabetTools.DNATYPE));
        Alignment alignment = (Alignment) out.get(0);
        // The alignment is named after the first input, with " alignment" appended.
        assertEquals("first alignment", alignment.getName());
        assertEquals(2, alignment.getSequenceCount());
        // The length is 8 columns: the first sequence's eight residues, or the second's seven plus
        // one gap.
        assertEquals(8, alignment.getLength());
        // The order of sequences inside the alignment is not assumed, so the index of "second" is
        // looked up by name.
        int second = alignment.getSequence(0).getName().equals("second") ? 0 : 1;
        // getString gives the residues of the aligned sequence without gap characters.
        assertEquals("ACGACGT", alignment.getSequence(second).getString().toUpperCase());
        for (int column = 0; column < 3; column++) {
            // Columns 0 to 2 map to residues 0 to 2 of the second sequence, which are ACG.
            assertEquals(column, alignment.getSequencePosition(second, column));
        }
        // A negative position marks column 3, where the first sequence has its T, as a gap in the
        // second.
        assertTrue(alignment.getSequencePosition(second, 3) < 0);
        for (int column = 4; column < 8; column++) {
            // After the gap each column maps one residue back: column 4 holds residue 3 and column
            // 7 holds residue 6.
            assertEquals(column - 1, alignment.getSequencePosition(second, column));
        }
    }

    @Test
    void refusesASingleSequenceAndAMixOfDnaAndProtein() throws Exception {
        List<?> single = run(sequence("only", "ACGT", AlphabetTools.DNATYPE));
        assertEquals(1, single.size());
        // assertInstanceOf returns the cast exception, so its messages can be compared at once.
        assertEquals(List.of("At least two sequences are required for alignment"),
                assertInstanceOf(AlgoWarningException.class, single.get(0)).getMessages());
        List<?> mixed = run(sequence("dna", "ACGT", AlphabetTools.DNATYPE), sequence("protein", "MKWV", AlphabetTools.PROTEINTYPE));
        assertEquals(1, mixed.size());
        assertEquals(List.of("Cannot align a mixture of nucleotide and protein sequences"),
                assertInstanceOf(AlgoWarningException.class, mixed.get(0)).getMessages());
    }
}
