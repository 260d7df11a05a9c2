/*
 * Two parts of the external-program glue are checked. The first writes a single read and a
 * two-read list to a temporary FASTA file, once with headers from the names and once with every
 * header set to A. The file is read back as UTF-8 and compared with text built from the platform
 * line separator, and each temporary file is cleaned up after its check. The second feeds single
 * output lines to the progress parser and checks the parsed number, NaN for lines without
 * progress, and an exception for a malformed number. It also checks whether a line updates an
 * activity.
 */
package com.zalvevio.api.genomics.base.algo.assembly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Input and output of the external assembly programs: the reads go to a temporary FASTA file (sequences and the
 * sequences of lists, in order), and the program's "Progress: n%" lines are read back as progress.
 */
class PowerAssemblyToolsTest {

    @BeforeEach
    void setUp() {
        // The sequences and the sequence list are created through the factory manager, so it is
        // reset before each test.
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Sequence read(String name, String symbols) {
        return FactoryManager.getInstance().getSequenceFactory().createSequence(name, symbols, AlphabetTools.DNATYPE);
    }

    @Test
    void readsAreWrittenAsFasta() throws Exception {
        // The list holds r2 and r3, which the expected text places after the lone read. This shows
        // list members are written in place, in their own order.
        SequenceList list = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
        list.addSequence(read("r2", "GGCC"));
        list.addSequence(read("r3", "TTAA"));
        // The input mixes a single sequence with a list, so both kinds of object reach the writer
        // in one call.
        List<ClcObject> input = List.of(read("read one", "ACGTAC"), list);
        // The expected text uses the platform separator, so the comparison matches the writer's
        // line endings on any system.
        String nl = System.lineSeparator();

        FileUtil.TemporaryFileManager named = PowerAssemblyTools.writeFastaFileWithNames(input, NullActivity.INSTANCE);
        // spaces in names become underscores
        assertEquals(">read_one" + nl + "ACGTAC" + nl + ">r2" + nl + "GGCC" + nl + ">r3" + nl + "TTAA" + nl,
                Files.readString(named.file.toPath(), StandardCharsets.UTF_8));
        // cleanup removes the first temporary file before the second one is written from the same
        // input.
        named.cleanup();

        // the mapper's input needs no names: every header is A
        FileUtil.TemporaryFileManager anonymous = PowerAssemblyTools.writeFastaFile(input, NullActivity.INSTANCE);
        // The input is the same, so the sequence lines are identical and only the headers differ.
        assertEquals(">A" + nl + "ACGTAC" + nl + ">A" + nl + "GGCC" + nl + ">A" + nl + "TTAA" + nl,
                Files.readString(anonymous.file.toPath(), StandardCharsets.UTF_8));
        anonymous.cleanup();
    }

    @Test
    void progressLinesOfTheProgram() {
        // Spaces around the line are tolerated, and the value is kept as the percentage written
        // (42.5), not as a fraction.
        assertEquals(42.5, PowerAssemblyTools.parseProgressFromCommandline("  Progress: 42.5%  "), 0.0);
        assertTrue(Double.isNaN(PowerAssemblyTools.parseProgressFromCommandline("Reading reads.fa")));
        // An empty number between the colon and the percent sign counts as no progress and gives
        // NaN. The next line shows that non-numeric text there throws instead.
        assertTrue(Double.isNaN(PowerAssemblyTools.parseProgressFromCommandline("Progress:%")));
        assertThrows(NumberFormatException.class, () -> PowerAssemblyTools.parseProgressFromCommandline("Progress: ab%"));
        // without an activity a line is not taken as progress
        assertFalse(PowerAssemblyTools.updateActivityFromParsedProgress("Progress: 10%", null));
        // The same line with a non-null activity returns true.
        assertTrue(PowerAssemblyTools.updateActivityFromParsedProgress("Progress: 10%", NullActivity.INSTANCE));
    }
}
