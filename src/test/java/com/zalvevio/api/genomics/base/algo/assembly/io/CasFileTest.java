/*
 * mapping() fills a DefaultCasBuilder with program metadata, file information, a scoring scheme,
 * two references and three match entries, then takes its data. Each test writes that data with
 * CasWriter to a file in a fresh temporary directory and reads it back with CasReader into a
 * builder. A full builder must yield data equal to what was written. A metadata builder only
 * exposes the header fields. Two tests damage the file, by replacing its first byte or appending
 * one byte, and expect an IOException whose message names the problem.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchFlags;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.ReferenceInfo;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder.FileFlags;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder.FileInfo;

/**
 * The .cas read-mapping file: CasWriter writes a mapping (matches, then metadata and references), CasReader reads it
 * back into a builder.
 */
class CasFileTest {

    /**
     * JUnit gives each test its own directory, so every test can reuse the file name m.cas.
     */
    @TempDir
    File dir;

    /** Two references (1000 and 300 long), three reads: reversed with quality, unmapped, multi-matched and wrapped. */
    private static DefaultCasData mapping() throws Exception {
        // Metadata is set first, then references, then matches. The reference count 2 and match
        // count 3 agree with the entries added below.
        DefaultCasBuilder builder = new DefaultCasBuilder();
        builder.setProgramName("mapper");
        builder.setProgramVersion("1.0");
        builder.setProgramParameters("-x 1");
        // The counts 2 and 1300 agree with the two references added below (1000 + 300). The second
        // file name is null because there is a single reference file.
        builder.addReferenceFile(new FileInfo(EnumSet.noneOf(FileFlags.class), "ref.fa", null, 2, 1300));
        // Both read file names are given, together with the TWO_FILES and PAIRED_END flags. The
        // test reads the second name back with getFileName2.
        builder.addReadFile(new FileInfo(EnumSet.of(FileFlags.TWO_FILES, FileFlags.PAIRED_END), "r1.fq", "r2.fq", 3, 300));
        builder.setScoringScheme(new CasMetaDataBuilder.ScoringSchemeInfo(2, new int[] { 3, 1, 3, 1, 1, 2, 2, 0, 1 }));
        builder.setReferenceCount(2);
        builder.setMatchCount(3);
        builder.addReference(new ReferenceInfo(1000, 0, EnumSet.noneOf(CasBuilder.ReferenceFlags.class)));
        builder.addReference(new ReferenceInfo(300, 1, EnumSet.of(CasBuilder.ReferenceFlags.CIRCULAR)));
        // This first match is on reference 0 at position 10 and is flagged reversed with quality,
        // so those fields must survive the round trip.
        builder.addMatch(new MatchInfo(0, 10, EnumSet.of(MatchFlags.REVERSED, MatchFlags.HAS_QUALITY), 1, (byte) 30, new byte[] { 1, 2, 3 }));
        // The unmatched read takes match index 1, which reads back as null.
        builder.addNoMatch();
        // 2500 on a 1000 long reference is stored as 500 plus a wrap count
        builder.addMatch(new MatchInfo(0, 2500, EnumSet.of(MatchFlags.MULTI_MATCH, MatchFlags.WRAPPED), 5, (byte) 0, new byte[] { 7 }));
        return builder.getData();
    }

    @Test
    void writtenMappingReadsBackTheSame() throws Exception {
        DefaultCasData written = mapping();
        File cas = new File(dir, "m.cas");
        // Writing goes through CasWriter alone. Reading uses a new builder, so equality cannot
        // come from shared objects.
        CasWriter.writeCas(written, cas);

        byte[] bytes = Files.readAllBytes(cas.toPath());
        // magic "CLC" 0x80, then the newest version 3
        assertArrayEquals(new byte[] { 'C', 'L', 'C', (byte) 0x80, 0, 0, 0, 3 }, Arrays.copyOf(bytes, 8));

        DefaultCasBuilder reader = new DefaultCasBuilder();
        // CasReader pushes what it reads into the builder it is given, and the data is then taken
        // from that builder.
        CasReader.readCas(reader, cas);
        DefaultCasData read = reader.getData();
        // Equality covers the whole structure. The lines below pin the wrapped position, read back
        // whole as 2500, as well as the multi-match count, the empty match and the second file
        // name.
        assertEquals(written, read);
        assertEquals(2500, read.getMatch(2).getReferencePosition());
        assertEquals(5, read.getMatch(2).getMultiMatchCount());
        assertNull(read.getMatch(1));
        assertEquals("r2.fq", read.getReadFileInfos().get(0).getFileName2());
    }

    /** A metadata-only reader stops after the scoring scheme. */
    @Test
    void metadataBuilderReadsOnlyTheHeader() throws Exception {
        File cas = new File(dir, "m.cas");
        CasWriter.writeCas(mapping(), cas);
        DefaultCasMetaDataBuilder meta = new DefaultCasMetaDataBuilder();
        // The same file is read into a metadata-only builder, and only the header getters are
        // checked.
        CasReader.readCas(meta, cas);
        assertEquals("mapper", meta.getMetaData().getProgramName());
        assertEquals(3, meta.getMetaData().getMatchCount());
        assertEquals(2, meta.getMetaData().getReferenceCount());
    }

    @Test
    void otherMagicNumberIsRefused() throws Exception {
        File cas = new File(dir, "m.cas");
        CasWriter.writeCas(mapping(), cas);
        // Opening in "rw" mode starts at offset 0, so writing X replaces the first magic byte C
        // and leaves the length unchanged.
        try (RandomAccessFile raf = new RandomAccessFile(cas, "rw")) {
            raf.write('X');
        }
        // assertThrows returns the exception, so its message can be checked for the reason.
        IOException e = assertThrows(IOException.class, () -> CasReader.readCas(new DefaultCasBuilder(), cas));
        assertTrue(e.getMessage().contains("magic number"), e.getMessage());
    }

    /** The metadata must end at the end of the file. */
    @Test
    void trailingBytesAreRefused() throws Exception {
        File cas = new File(dir, "m.cas");
        CasWriter.writeCas(mapping(), cas);
        // APPEND adds one zero byte after everything CasWriter wrote, which the reader rejects as
        // excess data.
        Files.write(cas.toPath(), new byte[] { 0 }, StandardOpenOption.APPEND);
        IOException e = assertThrows(IOException.class, () -> CasReader.readCas(new DefaultCasBuilder(), cas));
        assertTrue(e.getMessage().contains("excess data"), e.getMessage());
    }
}
