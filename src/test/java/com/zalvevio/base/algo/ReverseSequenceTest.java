/*
 * Checks the Reverse Sequence tool end to end. Each test builds its input with the session
 * factories and passes it to the shared run helper. The helper sets default parameters on the
 * tool, feeds the inputs through an iterator provider, executes the tool and returns the outputs.
 * The @BeforeAll hook must install the factory manager first, since both tests reach sequences
 * through FactoryManager.getInstance(). One test covers a single circular DNA sequence, the other
 * a three-member list read from FASTA text.
 */
package com.zalvevio.base.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.FastaImportPlugin;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Reverse Sequence tool (ReverseSequence, as ReverseSequenceAction makes it) run by AlgoExecutor on a sequence and
 * on a sequence list.
 */
class ReverseSequenceTest {

    @BeforeAll
    static void factories() {
        // FactoryManager holds a static instance, so the getInstance() calls in the tests below
        // all see this implementation.
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static List<Object> run(ClcObject... input) throws Exception {
        ReverseSequence algo = new ReverseSequence(null);
        // The default parameter object is used unchanged; parameters are set before execution.
        algo.setParameters(algo.createNewDefaultParameterObject());
        // The provider is told the input count up front and builds a fresh iterator over the
        // varargs array on each request, so the executor can walk the inputs more than once.
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(input.length) {
            @Override
            protected Iterator<ClcObject> getNewIterator() {
                return List.of(input).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        // The executor adds any exceptions to this list. Asserting that the list equals an empty
        // list makes any reported problem fail the test and shows its contents.
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        assertEquals(List.of(), exceptions);
        // The output objects are copied into a new list so callers get a plain List<Object> to
        // index into.
        return new ArrayList<>(handler.getOutputObjects());
    }

    @Test
    void sequenceIsReversedNotComplementedAndKeepsTopologyAndDescription() throws Exception {
        Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence("s", "AACGTTTG",
                AlphabetTools.DNATYPE);
        // Making the sequence circular and giving it a description lets the test check that both
        // carry over to the output.
        sequence.setLinear(false);
        sequence.setDescription("plasmid part");
        Sequence reversed = (Sequence) run(sequence).get(0);
        // AACGTTTG read backwards is GTTTGCAA. The reverse complement would be CAAACGTT, so this
        // also shows that no complementing happens. Upper-casing makes the residue case
        // irrelevant.
        assertEquals("GTTTGCAA", reversed.getString().toUpperCase());
        assertFalse(reversed.isLinear());
        assertEquals("plasmid part", reversed.getDescription());
        List<HistoryEntry> entries = reversed.getHistory().getEntries();
        // The newest history entry must refer to the input's id, which ties the output back to its
        // source.
        assertTrue(entries.get(entries.size() - 1).getReferredObjects().contains(sequence.getId()));
    }

    @Test
    void everyMemberOfAListIsReversedInItsPlaceAndTheListKeepsItsName() throws Exception {
        // Three FASTA records. The third one's letters are not nucleotides, yet the test expects
        // them reversed like the others.
        SequenceList list = (SequenceList) new FastaImportPlugin().doImport(new BufferedInputStream(new ByteArrayInputStream(
                ">a\nAAC\n>b\nGGGT\n>c\nMKLV\n".getBytes(StandardCharsets.UTF_8))), "reads.fa", NullActivity.INSTANCE)[0];
        SequenceList reversed = (SequenceList) run(list).get(0);
        // The list name is the file name reads.fa without its extension, and it is kept with no
        // suffix added.
        assertEquals("reads", reversed.getName());
        assertEquals(3, reversed.size());
        // AAC becomes CAA, GGGT becomes TGGG and MKLV becomes VLKM. Each member is reversed and
        // stays at its index.
        assertEquals("CAA", reversed.getSequence(0).getString().toUpperCase());
        assertEquals("TGGG", reversed.getSequence(1).getString().toUpperCase());
        assertEquals("VLKM", reversed.getSequence(2).getString().toUpperCase());
    }
}
