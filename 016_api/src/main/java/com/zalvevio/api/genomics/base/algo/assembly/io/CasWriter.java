/*
 * Writes assembly match data to a file in a layout with three parts: a magic number, an 8-byte
 * slot holding the offset of the metadata, then one record per match followed by the metadata
 * block. writeCas drives the whole layout and calls the static helpers in file order; each helper
 * appends to the same stream. The metadata offset is known only after the matches are written, so
 * it is patched into the slot at the end. The field widths for reference numbers and positions are
 * fixed once per file, from the reference count and the longest reference.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Writer of cas data.
 * <p>
 * Use {@link #writeCas writeCas} in this class to write the data to a file.
 *
 */
public final class CasWriter {
    /**
     * Write assembly data to a file.
     *
     * @param casData The data to write to file.
     * @param casFile The file to write to.
     * @throws IOException If problems writing to disk occur.
     */
    public static void writeCas(CasData casData, File casFile) throws IOException {
        // The counting stream sits above the buffer, so getByteCount gives logical file offsets
        // even while bytes are still buffered.
        CountingOutputStream out = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(casFile)));
        writeMagicNumber(out);
        // The slot position is remembered so the real metadata offset can later be written over
        // the zero placeholder.
        long metaDataOffsetPosition = out.getByteCount();
        CasIoTools.writeLong(out, 0); //will write this again when done.
        int referenceCount      = casData.getReferenceCount();
        int[] referenceLengths  = new int[referenceCount];
        int maxReferenceLength  = 0;
        // A first pass over the references picks the fixed width of the per-match reference number
        // and position fields, and keeps each length so matches can be wrapped against their
        // reference.
        for (int i = 0; i < referenceCount; ++i) {
            CasData.CasReference reference = casData.getReference(i);
            int referenceLength = reference.getReferenceLength();
            referenceLengths[i] = referenceLength;
            maxReferenceLength  = Math.max(maxReferenceLength, referenceLength);
        }
        int referenceIndexByteCount     = CasIoTools.getByteCount(referenceCount);
        int referencePositionByteCount  = CasIoTools.getByteCount(maxReferenceLength);

        long matchCount = casData.getMatchCount();
        for (long i = 0; i < matchCount; ++i) {
            CasData.CasMatch match = casData.getMatch(i);
            writeMatch(out, match, referenceIndexByteCount, referencePositionByteCount, referenceLengths);
        }
        // The metadata starts where the last match record ended; this value fills the placeholder
        // slot.
        long metaDataOffset = out.getByteCount();
        CasIoTools.writeNumber(out, casData.getReferenceCount(), 4);
        CasIoTools.writeLong(out, casData.getMatchCount());
        CasIoTools.writeString(out, casData.getProgramName());
        CasIoTools.writeString(out, casData.getProgramVersion());
        CasIoTools.writeString(out, casData.getProgramParameters());
        writeFileList(out, casData.getReferenceFileInfos());
        writeFileList(out, casData.getReadFileInfos());
        writeScoringScheme(out, casData.getMatchScoringScheme());

        for (int i = 0; i < referenceCount; ++i) {
            CasData.CasReference reference = casData.getReference(i);
            writeReference(out, reference);
        }
        
        // Closing flushes the buffer, so every byte is on disk before the file is reopened below;
        // patching first would let the buffered tail overwrite nothing and leave the file short.
        out.close();

        // now return to the beginning of the file (just after the magic number)
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
        CasIoTools.writeLong(baos, metaDataOffset);
        baos.close();
        // Only the 8 placeholder bytes are overwritten; the rest of the file is left unchanged.
        RandomAccessFile raf = new RandomAccessFile(casFile, "rw");
        raf.seek(metaDataOffsetPosition); 
        raf.write(baos.toByteArray());
        raf.close();
    }

    /**
     * Writes the magic number followed by the last entry of the version table, so files are always
     * tagged with the newest version.
     */
    static void writeMagicNumber(OutputStream os) throws IOException {
        os.write(CasIoTools.MAGIC_NUMBER);
        os.write(CasIoTools.MAGIC_NUMBER_VERSIONS[CasIoTools.MAGIC_NUMBER_VERSIONS.length - 1]);
    }

    /**
     * The entry count comes first as a flex number, so a reader knows how many entries follow; an
     * empty list writes only that count.
     */
    static void writeFileList(OutputStream os, List<CasMetaDataBuilder.FileInfo> fileInfos) throws IOException {
        int fileCount = fileInfos.size();
        CasIoTools.writeFlexNumber(os, fileCount);
        for (int i = 0; i < fileCount; ++i) {
            writeFileInfo(os, fileInfos.get(i));
        }
    }

    static void writeFileInfo(OutputStream os, CasMetaDataBuilder.FileInfo fileInfo) throws IOException {
        CasIoTools.writeEnumSet(os, CasMetaDataBuilder.FileFlags.class, fileInfo.getFlags());
        CasIoTools.writeLong(os, fileInfo.getSequenceCount());
        CasIoTools.writeLong(os, fileInfo.getResidueCount());
        CasIoTools.writeString(os, fileInfo.getFileName1());
        // The second file name is present only when the TWO_FILES flag is set, and the flags are
        // written first so a reader can tell whether to expect it.
        if (fileInfo.getFlags().contains(CasMetaDataBuilder.FileFlags.TWO_FILES)) {
            CasIoTools.writeString(os, fileInfo.getFileName2());
        }
    }

    /**
     * A null scheme is written as a single type byte of 0 with no scores after it.
     */
    static void writeScoringScheme(OutputStream os, CasMetaData.CasScoringScheme scheme) throws IOException {
        if (scheme == null) {
            CasIoTools.writeNumber(os, 0, 1);
            return;
        }
        CasIoTools.writeNumber(os, scheme.getType(), 1);
        int[] scores = scheme.getScores();
        // Types 0 and 1 write every score in 2 bytes; higher types write all but the last in 2
        // bytes and the last in 1 byte, e.g. scores {5, -4, 8, 1} of type 2 take 2+2+2+1 = 7
        // bytes.
        if (scheme.getType() < 2) {
            for (int i = 0; i < scores.length; ++i) {
                CasIoTools.writeNumber(os, scores[i], 2);
            }
        }
        else {
            for (int i = 0; i < scores.length - 1; ++i) {
                CasIoTools.writeNumber(os, scores[i], 2);
            }
            CasIoTools.writeNumber(os, scores[scores.length - 1], 1);
        }
    }

    static void writeReference(OutputStream os, CasData.CasReference reference) throws IOException {
        CasIoTools.writeNumber(os, reference.getReferenceLength(), 4);
        CasIoTools.writeEnumSet(os, CasBuilder.ReferenceFlags.class, reference.getFlags());
    }

    /**
     * Writes one match record: a null match writes only an empty match flag set; for the first
     * alignment of a match (alignment number 0) it writes match flags and optional counts, and
     * every alignment then writes its length, reference number, position, alignment flags,
     * optional quality, optional wrap count and data bytes.
     */
    static void writeMatch(OutputStream os, CasData.CasMatch match, int referenceIndexByteCount, int referencePositionByteCount, int[] referenceLengths) throws IOException {
        Set<CasIoTools.CasMatchFlags> casMatchFlags = EnumSet.noneOf(CasIoTools.CasMatchFlags.class);
        if (match == null) {
            CasIoTools.writeEnumSet(os, CasIoTools.CasMatchFlags.class, casMatchFlags);
            return;
        }
        Set<CasBuilder.MatchFlags> flags = match.getFlags();
        if (match.getAlignmentNumber() == 0) {
            casMatchFlags.add(CasIoTools.CasMatchFlags.MATCHED);
            if (flags.contains(CasBuilder.MatchFlags.MULTI_MATCH)) {
                casMatchFlags.add(CasIoTools.CasMatchFlags.MULTI_MATCH);
            }
            if (flags.contains(CasBuilder.MatchFlags.PART_OF_PAIR)) {
                casMatchFlags.add(CasIoTools.CasMatchFlags.PART_OF_PAIR);
            }
            if (1 < match.getAlignmentCount()) {
                casMatchFlags.add(CasIoTools.CasMatchFlags.MULTI_ALIGN);
            }
            CasIoTools.writeEnumSet(os, CasIoTools.CasMatchFlags.class, casMatchFlags);
            // Counts are stored minus 2 because they are written only when above 1, e.g. a
            // multi-match count of 3 is written as 1.
            if (1 < match.getMultiMatchCount()) {
                CasIoTools.writeFlexNumber(os, match.getMultiMatchCount() - 2);
            }
            if (1 < match.getAlignmentCount()) {
                CasIoTools.writeFlexNumber(os, match.getAlignmentCount() - 2);
            }
        }
        byte[] matchBytes       = match.getMatchData();
        int referencePosition   = match.getReferencePosition();
        int wrapDivisor;
        int wrapModulus;
        int referenceLength     = referenceLengths[match.getReferenceNumber()];
        // Positions past the end of a circular reference are split into whole wraps and an offset;
        // e.g. length 1000 and position 2500 give divisor 2 and modulus 500, which is written with
        // the WRAPPED flag and a wrap value of 1.
        if (referencePosition < referenceLength) {
            wrapDivisor = 0;
            wrapModulus = referencePosition;
        }
        else {
            wrapDivisor = referencePosition / referenceLength;
            wrapModulus = referencePosition % referenceLength;
        }
        CasIoTools.writeFlexNumber(os, matchBytes.length);
        CasIoTools.writeNumber(os, match.getReferenceNumber(), referenceIndexByteCount);
        // Only the modulus is written in the fixed position width, so it always fits the width
        // chosen from the longest reference.
        CasIoTools.writeNumber(os, wrapModulus, referencePositionByteCount);
        Set<CasIoTools.CasAlignmentFlags> casAlignmentFlags = EnumSet.noneOf(CasIoTools.CasAlignmentFlags.class);
        if (flags.contains(CasBuilder.MatchFlags.REVERSED)) {
            casAlignmentFlags.add(CasIoTools.CasAlignmentFlags.REVERSED);
        }
        if (flags.contains(CasBuilder.MatchFlags.HAS_QUALITY)) {
            casAlignmentFlags.add(CasIoTools.CasAlignmentFlags.HAS_QUALITY);
        }
        if (0 < wrapDivisor) {
            casAlignmentFlags.add(CasIoTools.CasAlignmentFlags.WRAPPED);
        }
        CasIoTools.writeEnumSet(os, CasIoTools.CasAlignmentFlags.class, casAlignmentFlags);
        if (flags.contains(CasBuilder.MatchFlags.HAS_QUALITY)) {
            os.write(match.getQuality());
        }
        // The divisor is at least 1 whenever WRAPPED is set, so it is stored minus 1.
        if (0 < wrapDivisor) {
            CasIoTools.writeFlexNumber(os, wrapDivisor - 1);
        }
        os.write(matchBytes);
    }
}
