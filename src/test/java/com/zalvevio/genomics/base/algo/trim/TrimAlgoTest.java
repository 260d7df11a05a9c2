/*
 * Each test runs the read trimmer end to end. It parses a FASTA string into a sequence list, then
 * builds default trim parameters with quality trimming, ambiguity trimming and the report switched
 * off. It applies only the settings under test through a TrimInterpreter and runs the facade,
 * which returns its output lists keyed by TrimResult. Results are compared as upper-cased residue
 * strings, so the checks do not depend on letter case.
 */
package com.zalvevio.genomics.base.algo.trim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.TrimInterpreter;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.util.ResourceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.algo.trim.TrimAlgoFacade;
import com.zalvevio.api.genomics.base.algo.trim.TrimResult;
import com.zalvevio.baseimplementation.importplugins.FastaImportPlugin;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Trim Reads tool (TrimAlgo with its trimmers) run through TrimAlgoFacade on a list of reads.
 */
class TrimAlgoTest {

    /**
     * Installs the factory manager implementation once for the whole class, before any test
     * imports or builds sequences.
     */
    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    /**
     * Imports the FASTA text with the FASTA plugin and casts the first imported object to a
     * sequence list. The tests expect the reads to keep the order of their records, so r1 comes
     * before r2.
     */
    private static SequenceList reads(String fasta) throws Exception {
        return (SequenceList) new FastaImportPlugin().doImport(new BufferedInputStream(new ByteArrayInputStream(
                fasta.getBytes(StandardCharsets.UTF_8))), "reads.fa", NullActivity.INSTANCE)[0];
    }

    /** Runs the tool with quality and ambiguity trimming and the report off, then the given settings. */
    private static Map<TrimResult, ClcObject> trim(SequenceList reads, Consumer<TrimInterpreter> settings) throws Exception {
        // Both facade calls, this one and trimSequenceList below, get null as their first
        // argument.
        Algo algo = TrimAlgoFacade.getInstance().createTrimAlgo(null);
        AlgoParameters parameters = algo.createNewDefaultParameterObject();
        // Resources are assigned to the algorithm and its parameter object before the interpreter
        // edits those parameters.
        ResourceTools.assignOrOverwriteResources(algo, parameters, 1);
        TrimInterpreter interpreter = new TrimInterpreter(parameters);
        // Switching these three off first means a test sees only the trims it turns on itself. The
        // ambiguity tests switch ambiguity trimming back on in their own settings.
        interpreter.setQualityTrim(false);
        interpreter.setAmbiguousTrim(false);
        interpreter.setCreateReport(false);
        // The test's settings run after the three defaults above, so they can override any of
        // them.
        settings.accept(interpreter);
        return TrimAlgoFacade.getInstance().trimSequenceList(null, parameters, reads, NullActivity.INSTANCE);
    }

    /**
     * Collects each sequence's residues in upper case, in list order. An empty list gives an empty
     * result.
     */
    private static List<String> residues(ClcObject list) {
        List<String> residues = new ArrayList<>();
        SequenceList sequences = (SequenceList) list;
        for (int i = 0; i < sequences.size(); i++) {
            residues.add(sequences.getSequence(i).getString().toUpperCase());
        }
        return residues;
    }

    @Test
    void endTrimsAndShortReadsDiscarded() throws Exception {
        // r1 has 20 residues. Removing 3 from the 5' end and 2 from the 3' end leaves the 15
        // residues CCCGGGTTTACGTAC. r2 has 12 residues, and 12 - 3 - 2 = 7 falls below the minimum
        // of 10, so r2 is kept under its own name in the NOT_TRIMMABLE list.
        SequenceList reads = reads(">r1\nAAACCCGGGTTTACGTACGT\n>r2\nACGTACGTACGT\n");
        Map<TrimResult, ClcObject> result = trim(reads, p -> {
            p.setLeftTrim(true);
            p.setLeftTrimNucleotide(3);
            p.setRightTrim(true);
            p.setRightTrimNucleotide(2);
            p.setUseMinReadLength(true);
            p.setMinReadsLength(10);
            p.setKeepTrimmed(true);
        });
        assertEquals(List.of("CCCGGGTTTACGTAC"), residues(result.get(TrimResult.TRIMMED)));
        assertEquals(1, ((SequenceList) result.get(TrimResult.NOT_TRIMMABLE)).size());
        assertEquals("r2", ((SequenceList) result.get(TrimResult.NOT_TRIMMABLE)).getSequence(0).getName());
    }

    /** The longest stretch with at most the allowed number of ambiguous residues is kept; N at 3 and 11 of r. */
    @Test
    void ambiguityTrimKeepsTheLongestStretchWithTheAllowedAmbiguities() throws Exception {
        SequenceList reads = reads(">r\nACNGTACGTANAC\n>clean\nACGTACGTAC\n");
        Map<TrimResult, ClcObject> none = trim(reads, p -> {
            p.setAmbiguousTrim(true);
            p.setAmbiguousLimit(0);
        });
        // With no ambiguities allowed, the longest N-free stretch of r is positions 4 to 10,
        // GTACGTA, 7 residues long. The clean read passes unchanged.
        assertEquals(List.of("GTACGTA", "ACGTACGTAC"), residues(none.get(TrimResult.TRIMMED)));
        Map<TrimResult, ClcObject> one = trim(reads, p -> {
            p.setAmbiguousTrim(true);
            p.setAmbiguousLimit(1);
        });
        // With one N allowed, positions 1 to 10 (ACNGTACGTA) and 4 to 13 (GTACGTANAC) are both 10
        // long. The stretch that starts first is the one kept.
        assertEquals(List.of("ACNGTACGTA", "ACGTACGTAC"), residues(one.get(TrimResult.TRIMMED)));
    }

    @Test
    void leadingAndTrailingNsAreStrippedEvenWhenAllowed() throws Exception {
        Map<TrimResult, ClcObject> result = trim(reads(">r\nNNACGTACGTNN\n>s\nNACNGTN\n"), p -> {
            p.setAmbiguousTrim(true);
            p.setAmbiguousLimit(4);
        });
        // s holds three Ns and the limit of 4 allows them all. Even so, its outer Ns are removed
        // and only the inner one stays, giving ACNGT.
        assertEquals(List.of("ACGTACGT", "ACNGT"), residues(result.get(TrimResult.TRIMMED)));
    }

    @Test
    void readsTrimmedAwayLeaveNoTrimmedList() throws Exception {
        // After 4 residues are cut from the 5' end, r1 keeps 2 and r2 keeps 3. Both are below the
        // minimum of 5, so no read survives.
        Map<TrimResult, ClcObject> result = trim(reads(">r1\nACGTAC\n>r2\nACGTACG\n"), p -> {
            p.setLeftTrim(true);
            p.setLeftTrimNucleotide(4);
            p.setUseMinReadLength(true);
            p.setMinReadsLength(5);
        });
        ClcObject trimmed = result.get(TrimResult.TRIMMED);
        // The assertion accepts either form of an empty outcome: no TRIMMED entry at all, or an
        // empty list.
        assertTrue(trimmed == null || ((SequenceList) trimmed).size() == 0);
    }

    /** The number of 5' residues to remove is at least 1. */
    @Test
    void refusesAnOutOfRangeSetting() throws Exception {
        SequenceList reads = reads(">r\nACGTACGT\n>s\nACGTACGT\n");
        // assertThrows covers the whole trim call, so the test passes whether the setter or the
        // later run rejects the zero.
        assertThrows(IllegalArgumentException.class, () -> trim(reads, p -> {
            p.setLeftTrim(true);
            p.setLeftTrimNucleotide(0);
        }));
    }
}
