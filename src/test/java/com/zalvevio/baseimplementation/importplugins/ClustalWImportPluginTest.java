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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.exportplugins.alignment.ClustalWExportPlugin;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Import of a Clustal alignment (.aln) with the ClustalW import plugin, and ClustalW export read back by it.
 */
class ClustalWImportPluginTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Alignment read(String text) throws Exception {
        ClcObject[] read = new ClustalWImportPlugin().doImport(
                new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), "aln", NullActivity.INSTANCE);
        assertEquals(1, read.length);
        return (Alignment) read[0];
    }

    /** Two blocks; rows of the second block are joined to the sequences of the first by name. */
    private static final String TWO_BLOCKS = String.join("\n",
            "CLUSTAL W (1.83) multiple sequence alignment",
            "",
            "seqA    ACGT-ACGT",
            "seqB    ACGTTACGA",
            "        **** *** ",
            "",
            "seqB    GG",
            "seqA    GC",
            "        * ",
            "");

    @Test
    void blocksAreJoinedIntoOneAlignmentByName() throws Exception {
        Alignment alignment = read(TWO_BLOCKS);
        assertEquals("aln", alignment.getName());
        assertEquals(2, alignment.getSequenceCount());
        assertEquals(11, alignment.getLength());
        assertEquals(AlphabetTools.DNATYPE, alignment.getSequence(0).getAlphabetType());
        assertEquals("seqA", alignment.getSequence(0).getName());
        assertEquals("ACGTACGTGC", alignment.getSequence(0).getString().toUpperCase());
        assertEquals("ACGTTACGAGG", alignment.getSequence(1).getString().toUpperCase());
        // the gap stays in place: column 5 (index 4) is a gap in seqA, its residue 5 (index 4) stands in column 6
        assertTrue(alignment.getSequencePosition(0, 4) < 0);
        assertEquals(4, alignment.getSequencePosition(0, 5));
    }

    @Test
    void proteinResiduesGiveAProteinAlignment() throws Exception {
        Alignment alignment = read("CLUSTAL\n\np1  MKWVLQE\np2  MKW-LHE\n");
        assertEquals(AlphabetTools.PROTEINTYPE, alignment.getSequence(0).getAlphabetType());
        assertEquals("MKWLHE", alignment.getSequence(1).getString().toUpperCase());
    }

    @Test
    void exportReadsBackAndRenamesDuplicateNames() throws Exception {
        Alignment alignment = read("CLUSTAL\n\nx  ACGT-A\nx  ACGTTA\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(new ClustalWExportPlugin().doExport(new ClcObject[] { alignment }, new BufferedOutputStream(bytes),
                new HashMap<>(), NullActivity.INSTANCE));
        Alignment back = read(bytes.toString(StandardCharsets.UTF_8));
        assertEquals(2, back.getSequenceCount());
        assertEquals("x", back.getSequence(0).getName());
        assertEquals("x_1", back.getSequence(1).getName());
        assertEquals("ACGTA", back.getSequence(0).getString().toUpperCase());
        assertEquals(6, back.getLength());
    }

    @Test
    void refusesARowWithoutResiduesAndAnUnknownNameInALaterBlock() {
        assertThrows(ParseException.class, () -> read("CLUSTAL\n\nseqA ACGT\nseqB\n"));
        assertThrows(ParseException.class, () -> read("CLUSTAL\n\nseqA ACGT\nseqB ACGA\n\nseqC GG\n"));
        assertThrows(ParseException.class, () -> read("CLUSTAL\n\n"));
    }
}
