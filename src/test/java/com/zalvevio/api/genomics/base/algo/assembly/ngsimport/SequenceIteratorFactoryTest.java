package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Reading a read file of a guessed format (FASTQ, FASTA) into sequences, as the paired distance estimation reads its input.
 */
class SequenceIteratorFactoryTest {

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private File file(String text) throws IOException {
        return Files.writeString(dir.resolve("reads"), text).toFile();
    }

    /** FASTQ: sequence and quality may span lines; Sanger qualities are the characters less 33; a record cut short is dropped. */
    @Test
    void readsFastqWithSangerQualities() throws IOException {
        Iterator<BasicSequence> reads = SequenceIteratorFactory.getIterator(file("@r1 first\nACGT\n+\nI5#!\n@r2\nGG\nTT\n+r2\n55\n55\n@r3\nAC\n"));

        BasicSequence first = reads.next();
        assertEquals("r1 first", first.getName());
        assertEquals("ACGT", first.getString());
        // I = 73, 5 = 53, # = 35, ! = 33
        assertArrayEquals(new byte[] { 40, 20, 2, 0 }, TraceDataTools.getQualityScores(first).getConfidence());
        BasicSequence second = reads.next();
        assertEquals("GGTT", second.getString());
        assertArrayEquals(new byte[] { 20, 20, 20, 20 }, TraceDataTools.getQualityScores(second).getConfidence());
        assertFalse(reads.hasNext());
    }

    @Test
    void readsFastaOverSeveralLines() throws IOException {
        Iterator<BasicSequence> reads = SequenceIteratorFactory.getIterator(file("# reads\n>a one\nACG\nTT\n>b\nGG\n"));
        BasicSequence a = reads.next();
        assertEquals("ACGTT", a.getString());
        assertEquals("GG", reads.next().getString());
        assertFalse(reads.hasNext());
    }

    /** A FASTA-like file of numbers is a quality file, not reads: nothing is read from it. */
    @Test
    void numericFastaAndUnknownFilesGiveNoReads() throws IOException {
        assertFalse(SequenceIteratorFactory.getIterator(file(">a\n30 40 20\n")).hasNext());
        assertFalse(SequenceIteratorFactory.getIterator(file("no reads here\n")).hasNext());
    }

    /** Records are read one ahead, so a bad second record is refused when the first is taken. */
    @Test
    void refusesQualitiesOfAnotherLength() throws IOException {
        Iterator<BasicSequence> reads = SequenceIteratorFactory.getIterator(file("@r1\nAC\n+\nII\n@r2\nACGT\n+\nII\n"));
        assertThrows(IllegalArgumentException.class, reads::next);
    }
}
