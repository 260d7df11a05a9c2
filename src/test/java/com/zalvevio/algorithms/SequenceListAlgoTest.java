/*
 * Runs SequenceListAlgo through AlgoExecutor on single sequences and imported FASTA lists and
 * checks the list it outputs. It verifies that order is kept, lists are flattened into their
 * sequences, and sequences flagged assembly_reverse are reverse complemented. It also verifies
 * that a mix of protein and nucleotide sequences is refused. Each run uses default parameters and
 * feeds the inputs through a KnownEndIteratorProvider. It returns either the collected outputs or
 * the exceptions AlgoExecutor gathered, so the refusal test can inspect the error.
 */
package com.zalvevio.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.FastaImportPlugin;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The New Sequence List tool (SequenceListAlgo, as NewSequenceListAction makes it) run by AlgoExecutor, and the
 * check the action's restrictor applies to a selection.
 */
class SequenceListAlgoTest {

    /**
     * Sequence creation in the helpers goes through FactoryManager.getInstance, so the manager is
     * installed once before any test.
     */
    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Sequence sequence(String name, String residues, String alphabet) {
        return FactoryManager.getInstance().getSequenceFactory().createSequence(name, residues, alphabet);
    }

    /**
     * Imports the text as if read from reads.fa and takes the first imported object. For these
     * inputs that is a SequenceList holding every record.
     */
    private static SequenceList fasta(String text) throws Exception {
        return (SequenceList) new FastaImportPlugin().doImport(new BufferedInputStream(new ByteArrayInputStream(
                text.getBytes(StandardCharsets.UTF_8))), "reads.fa", NullActivity.INSTANCE)[0];
    }

    /** The tool's outputs, or the problems it was refused with. */
    private static List<?> run(ClcObject... input) throws Exception {
        SequenceListAlgo algo = new SequenceListAlgo(null);
        algo.setParameters(algo.createNewDefaultParameterObject());
        // The provider is told the input count up front. getNewIterator returns a fresh iterator
        // over the same inputs each time it is called.
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(input.length) {
            @Override
            protected Iterator<ClcObject> getNewIterator() {
                return List.of(input).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        // The refusal test shows that problems end up in the exceptions list, which is what lets
        // run return them.
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        // Outputs are returned only when no exception was recorded. Callers tell the two cases
        // apart by element type.
        return exceptions.isEmpty() ? handler.getOutputObjects() : exceptions;
    }

    @Test
    void sequencesAndListsAreJoinedInOrderIntoANewList() throws Exception {
        Sequence first = sequence("first", "ACGT", AlphabetTools.DNATYPE);
        // One sequence and then a two-record list give three sequences in the order first, a, b.
        SequenceList list = (SequenceList) run(first, fasta(">a\nAAC\n>b\nGGGT\n")).get(0);
        assertEquals("New sequence list", list.getName());
        assertEquals(3, list.size());
        assertEquals("first", list.getSequence(0).getName());
        // Upper-casing makes the check independent of the case the residues are stored in.
        assertEquals("ACGT", list.getSequence(0).getString().toUpperCase());
        assertEquals("a", list.getSequence(1).getName());
        assertEquals("GGGT", list.getSequence(2).getString().toUpperCase());
    }

    @Test
    void aSequenceMarkedAsAssemblyReverseIsAddedReverseComplemented() throws Exception {
        Sequence marked = sequence("m", "AACG", AlphabetTools.DNATYPE);
        // Both sequences carry AACG, but only the flagged one is reverse complemented: reversed it
        // is GCAA, and complemented that becomes CGTT. The unflagged copy stays AACG.
        marked.addAnnotation("assembly_reverse", Boolean.TRUE);
        SequenceList list = (SequenceList) run(marked, sequence("n", "AACG", AlphabetTools.DNATYPE)).get(0);
        assertEquals("CGTT", list.getSequence(0).getString().toUpperCase());
        assertEquals("AACG", list.getSequence(1).getString().toUpperCase());
    }

    @Test
    void proteinAndNucleotideSequencesAreNotMixed() throws Exception {
        Sequence dna = sequence("d", "ACGT", AlphabetTools.DNATYPE);
        Sequence protein = sequence("p", "MKLV", AlphabetTools.PROTEINTYPE);
        // validateSequences returns true in left for a protein-plus-DNA mix and null when every
        // sequence is nucleotide.
        assertEquals(true, SequenceListAlgo.validateSequences(List.of(dna, protein)).left());
        assertNull(SequenceListAlgo.validateSequences(List.of(dna, sequence("e", "GG", AlphabetTools.DNATYPE))).left());
        // Through the tool, the same mix yields exactly one AlgoException with the mixing message
        // and no list.
        List<?> refused = run(dna, protein);
        assertEquals(1, refused.size());
        assertTrue(refused.get(0) instanceof AlgoException, refused.toString());
        assertTrue(((Exception) refused.get(0)).getMessage().contains("Cannot mix protein and nucleotide"));
    }
}
