/*
 * Runs the Reverse Complement and Convert to RNA tools through a shared helper. The helper applies
 * default parameters only when none are set, supplies the inputs, and returns either the outputs
 * or the reported exceptions. The reverse complement tests use a single sequence with one
 * plus-strand feature, whose residues and feature coordinates must both be mirrored. They also use
 * a two-member FASTA list whose member order must be kept. The RNA test checks the alphabet change
 * and T becoming U.
 */
package com.zalvevio.base.algo.nucleotide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.importplugins.FastaImportPlugin;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Reverse Complement and Convert to RNA tools (ReverseComplementAlgo, ConvertToRnaAlgo, as their actions make them)
 * run by AlgoExecutor.
 */
class NucleotideAlgosTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Sequence dna(String name, String residues) {
        return FactoryManager.getInstance().getSequenceFactory().createSequence(name, residues, AlphabetTools.DNATYPE);
    }

    /** Runs the tool with the parameters it has; its outputs, or the problems it was refused with. */
    private static List<?> run(Algo algo, ClcObject... input) throws Exception {
        // Defaults are set only when the tool has no parameters yet, so settings made by a caller
        // are kept.
        if (algo.getParameters() == null) {
            algo.setParameters(algo.createNewDefaultParameterObject());
        }
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<ClcObject>(input.length) {
            @Override
            protected Iterator<ClcObject> getNewIterator() {
                return List.of(input).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        // When any exception was reported, the exceptions are returned instead of the outputs.
        return exceptions.isEmpty() ? handler.getOutputObjects() : exceptions;
    }

    @Test
    void reverseComplementMirrorsSequenceAndFeatures() throws Exception {
        Sequence sequence = dna("s", "AACGTTTG");
        // residues 3-5 (CGT) on the plus strand
        sequence.addFeature(new Feature("f", new Region(2, 5, Region.STRAND_PLUS), FeatureTypes.GENE));
        Sequence rc = (Sequence) run(new ReverseComplementAlgo(null), sequence).get(0);
        // The output name is the input name with -RC appended.
        assertEquals("s-RC", rc.getName());
        // AACGTTTG complemented is TTGCAAAC, and read backwards that gives CAAACGTT. The feature
        // on 2 to 5 of this 8-residue sequence moves to 8-5=3 to 8-2=6 and switches to the minus
        // strand. Regions are compared by their text form.
        assertEquals("CAAACGTT", rc.getString().toUpperCase());
        // residues 4-6 (ACG) of the reverse complement, on the minus strand
        assertEquals(new Region(3, 6, Region.STRAND_MINUS).toString(), rc.getFeatures().get(0).getRegion().toString());
    }

    @Test
    void reverseComplementOfAListKeepsTheOrder() throws Exception {
        // Two FASTA records imported as one list named after the file.
        SequenceList list = (SequenceList) new FastaImportPlugin().doImport(new BufferedInputStream(new ByteArrayInputStream(
                ">a\nAAC\n>b\nGGGT\n".getBytes(StandardCharsets.UTF_8))), "reads.fa", NullActivity.INSTANCE)[0];
        SequenceList rc = (SequenceList) run(new ReverseComplementAlgo(null), list).get(0);
        // The list name, reads from reads.fa, also gets the -RC suffix.
        assertEquals("reads-RC", rc.getName());
        assertEquals(2, rc.size());
        // AAC becomes GTT and GGGT becomes ACCC. Each member is reverse complemented in place, and
        // the list order is not reversed.
        assertEquals("GTT", rc.getSequence(0).getString().toUpperCase());
        assertEquals("ACCC", rc.getSequence(1).getString().toUpperCase());
    }

    @Test
    void dnaBecomesRna() throws Exception {
        Sequence rna = (Sequence) run(new ConvertToRnaAlgo(null), dna("s", "ATGCTTA")).get(0);
        assertEquals(AlphabetTools.RNATYPE, rna.getAlphabetType());
        // Only T changes, so ATGCTTA becomes AUGCUUA.
        assertEquals("AUGCUUA", rna.getString().toUpperCase());
    }
}
