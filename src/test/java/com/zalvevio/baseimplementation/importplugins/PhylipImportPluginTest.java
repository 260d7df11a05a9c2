package com.zalvevio.baseimplementation.importplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.exportplugins.alignment.PhylipExportPlugin;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Import of PHYLIP alignments (sequential and interleaved) with the Phylip import plugin, and Phylip export read back by it.
 */
class PhylipImportPluginTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Alignment read(String text) throws Exception {
        ClcObject[] read = new AlignmentImportPlugin().doImport(
                new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), "phy", NullActivity.INSTANCE);
        return (Alignment) read[0];
    }

    @Test
    void interleavedBlocksContinueTheSequencesInTurn() throws Exception {
        Alignment alignment = read(String.join("\n",
                " 2 10",
                "seqA      ACGT-A",
                "seqB      ACGTTA",
                "",
                "          CGTA",
                "          CGAA",
                ""));
        assertEquals(2, alignment.getSequenceCount());
        assertEquals(10, alignment.getLength());
        assertEquals("seqA", alignment.getSequence(0).getName());
        assertEquals("ACGTACGTA", alignment.getSequence(0).getString().toUpperCase());
        assertEquals("ACGTTACGAA", alignment.getSequence(1).getString().toUpperCase());
        assertTrue(alignment.getSequencePosition(0, 4) < 0);
    }

    @Test
    void sequentialLinesContinueTheSequenceAbove() throws Exception {
        Alignment alignment = read("2 7\nfirst     ACGT\n          ACG\nsecond    ACGTTTT\n");
        assertEquals("ACGTACG", alignment.getSequence(0).getString().toUpperCase());
        assertEquals("second", alignment.getSequence(1).getName());
        assertEquals("ACGTTTT", alignment.getSequence(1).getString().toUpperCase());
    }

    @Test
    void exportReadsBackWithNamesCutToTenCharacters() throws Exception {
        Alignment alignment = read("2 6\nabcdefghijACGT-A\nshort     ACGTTA\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(new PhylipExportPlugin().doExport(new ClcObject[] { alignment }, new BufferedOutputStream(bytes),
                new HashMap<>(), NullActivity.INSTANCE));
        String written = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(written.startsWith("2  6"), written);
        Alignment back = read(written);
        assertEquals("abcdefghij", back.getSequence(0).getName());
        assertEquals(6, back.getLength());
        assertEquals("ACGTA", back.getSequence(0).getString().toUpperCase());
        assertTrue(back.getSequencePosition(0, 4) < 0);
    }

    @Test
    void refusesAHeaderWithoutSequenceCount() {
        assertThrows(ParseException.class, () -> read("two 6\nseqA      ACGTAA\nseqB      ACGTTA\n"));
    }
}
