package com.zalvevio.baseimplementation.importplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.io.AbstractSequenceConsumer;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * A sequence read from a binary DNA Strider file: a 112-byte header (a leading zero byte, the
 * sequence type in byte 1, 4 for protein, the length big-endian at byte 28), then the residues.
 */
class StriderSequenceReaderTest {

    private static byte[] striderFile(int type, int length, String residues) {
        ByteBuffer file = ByteBuffer.allocate(112 + residues.length());
        file.put(1, (byte) type);
        file.putInt(28, length);
        file.position(112);
        file.put(residues.getBytes(StandardCharsets.US_ASCII));
        return file.array();
    }

    private static List<BasicSequence> read(byte[] file, String name) throws Exception {
        FactoryManager.setInstance(new FactoryManagerImpl());
        List<BasicSequence> read = new ArrayList<>();
        StriderSequenceReader.readSequence(new BufferedInputStream(new ByteArrayInputStream(file)), name,
                new AbstractSequenceConsumer() {
                    @Override
                    protected void consumeInner(BasicSequence sequence) {
                        read.add(sequence);
                    }

                    @Override
                    protected void consumeInner(SequenceBuilder builder) {
                        read.add(builder.finishBasic());
                    }
                });
        return read;
    }

    @Test
    void readsTheResiduesTheHeaderCounts() throws Exception {
        // bytes after the counted length are not part of the sequence
        List<BasicSequence> read = read(striderFile(1, 10, "ACGTTGCAAGCCCC"), "pUC fragment");
        assertEquals(1, read.size());
        assertEquals("pUC fragment", read.get(0).getName());
        assertEquals("ACGTTGCAAG", read.get(0).getString().toUpperCase());
        assertEquals(AlphabetTools.DNATYPE, read.get(0).getAlphabetType());
    }

    @Test
    void typeFourIsAProteinAndANegativeLengthIsRefused() throws Exception {
        List<BasicSequence> protein = read(striderFile(4, 5, "MKWVT"), "p1");
        assertEquals("MKWVT", protein.get(0).getString().toUpperCase());
        assertEquals(AlphabetTools.PROTEINTYPE, protein.get(0).getAlphabetType());

        IOException refused = assertThrows(IOException.class, () -> read(striderFile(1, -2, "AC"), "bad"));
        assertTrue(refused.getMessage().contains("-2"));
    }
}
