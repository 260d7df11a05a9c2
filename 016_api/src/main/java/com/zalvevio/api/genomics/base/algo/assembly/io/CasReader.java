/*
 * Parses a .cas alignment file into a CasMetaDataBuilder. The header gives a format version index
 * and the offset of a metadata block. A RandomAccessFile jumps to that block, while the buffered
 * stream stays just after the header, where the match records start. Counts, program strings, file
 * lists and the scoring scheme go to any builder. References and one record per counted match are
 * read only when the builder is a CasBuilder. The version index from readMagicNumber picks between
 * field layouts, so several helpers take it as a parameter.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.EnumSet;
import java.util.Set;

public final class CasReader {

    private CasReader() {
    } // utility class

    /**
     * Reads with no progress reporting. On interruption the interrupt flag is set again and the
     * method returns normally, so the builder may hold only part of the file.
     */
    public static void readCas(CasMetaDataBuilder builder, File casFile) throws IOException, PersistenceException {
        try {
            readCas(builder, casFile, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builder calls follow the metadata field order: reference count, match count, program name,
     * program version, program parameters, reference files, read files, scoring scheme. A
     * CasBuilder then also gets references and matches. checkStop on progressMeasurer may throw
     * InterruptedException, which ends the read; the finally block closes whatever was opened.
     */
    public static void readCas(CasMetaDataBuilder builder, File casFile, Activity progressMeasurer) throws IOException, PersistenceException, InterruptedException {
        int version;
        InputStream is = null;
        RandomAccessFile raf = null;
        InputStream metaDataInputStream = null;
        try {
            is = new BufferedInputStream(new FileInputStream(casFile));
            version = readMagicNumber(is);
            long metaDataOffset = CasIoTools.readLong(is);
            // A second handle on the same file reads the metadata from its offset, so the header
            // stream keeps its position for the match records.
            raf = new RandomAccessFile(casFile, "r");
            raf.seek(metaDataOffset);
            metaDataInputStream = Channels.newInputStream(raf.getChannel());
            int referenceCount = CasIoTools.readNumber(metaDataInputStream, 4);
            // Rejects a negative count, or one larger than the bytes left after the offset, before
            // it sizes the referenceLengths array below. For example, with offset 1000 and file
            // length 1500, any count above 500 fails.
            if (referenceCount < 0 || referenceCount > raf.length() - metaDataOffset) {
                throw new IOException("Read error: invalid reference count " + referenceCount + " in .cas file");
            }
            builder.setReferenceCount(referenceCount);
            long matchCount = readSequenceCount(version, metaDataInputStream);
            builder.setMatchCount(matchCount);
            builder.setProgramName(CasIoTools.readString(metaDataInputStream));
            builder.setProgramVersion(CasIoTools.readString(metaDataInputStream));
            builder.setProgramParameters(CasIoTools.readString(metaDataInputStream));
            int referenceFileCount = CasIoTools.readFlexNumber(metaDataInputStream);
            for (int i = 0; i < referenceFileCount; i++) {
                builder.addReferenceFile(readFileInfo(version, metaDataInputStream));
            }
            int readFileCount = CasIoTools.readFlexNumber(metaDataInputStream);
            for (int i = 0; i < readFileCount; i++) {
                builder.addReadFile(readFileInfo(version, metaDataInputStream));
            }
            readScoringScheme(builder, metaDataInputStream);
            // Other builders get only metadata: references and match records are skipped.
            if (builder instanceof CasBuilder) {
                CasBuilder dataBuilder = (CasBuilder) builder;
                // Holds each reference's length by index. readMatch uses it to check reference
                // numbers and to unwrap wrapped positions.
                int[] referenceLengths = new int[referenceCount];
                int maxReferenceLength = 0;
                for (int i = 0; i < referenceCount; i++) {
                    int referenceLength = readReference(dataBuilder, metaDataInputStream, i);
                    referenceLengths[i] = referenceLength;
                    maxReferenceLength = Math.max(maxReferenceLength, referenceLength);
                    if (progressMeasurer != null) {
                        progressMeasurer.checkStop();
                    }
                }
                // Version indices 0 and 1 store a reference pair count after the references. Only
                // a count of 0 is accepted.
                if (version < 2) {
                    // reference pairs not implemented
                    int referencePairCount = CasIoTools.readFlexNumber(metaDataInputStream);
                    if (referencePairCount != 0) {
                        throw new IOException("Read error: contig pairs not implemented in cas reader");
                    }
                }
                // The metadata block must end exactly here. A trailing byte means the layout was
                // misread or the file is corrupt.
                if (metaDataInputStream.read() != -1) {
                    throw new IOException("Read error: .cas file contains excess data");
                }
                // Reference index and position fields in each match use these widths, derived from
                // the reference count and the longest reference. The metadata must be fully read
                // first so that both values are known.
                int referenceIndexByteCount = CasIoTools.getByteCount(referenceCount);
                int referencePositionByteCount = CasIoTools.getByteCount(maxReferenceLength);
                for (long i = 0; i < matchCount; i++) {
                    readMatch(version, dataBuilder, is, referenceIndexByteCount, referencePositionByteCount, referenceLengths);
                    // The check runs when i is a multiple of 1024 (i & 0x3FF == 0), so it fires at
                    // i = 0, 1024, 2048 and so on. With 10240 matches, i = 2048 reports 0.2. A
                    // zero match count skips the loop, so there is no division by zero.
                    if (progressMeasurer != null && ((i & 0x3FFL) == 0L)) {
                        progressMeasurer.checkStop();
                        progressMeasurer.setProgress(i / (double) matchCount);
                    }
                }
            }
        } finally {
            // Each stream is closed only if it was opened. The metadata stream wraps raf's
            // channel, so raf is closed last.
            if (is != null) {
                is.close();
            }
            if (metaDataInputStream != null) {
                metaDataInputStream.close();
            }
            if (raf != null) {
                raf.close();
            }
        }
    }

    /**
     * Returns the index of the matching entry in MAGIC_NUMBER_VERSIONS. That index is the version
     * used throughout this class, so reordering the entries changes how files are parsed. A prefix
     * mismatch or an unknown version byte sequence throws IOException.
     */
    public static int readMagicNumber(InputStream is) throws IOException {
        byte[] expectedMagicNumber = CasIoTools.MAGIC_NUMBER;
        byte[][] expectedVersionNumbers = CasIoTools.MAGIC_NUMBER_VERSIONS;
        if (expectedMagicNumber.length == 0) {
            return 0;
        }
        byte[] actualMagicNumber = new byte[expectedMagicNumber.length];
        CasIoTools.readFully(is, actualMagicNumber);
        for (int i = 0; i < actualMagicNumber.length; i++) {
            if (actualMagicNumber[i] != expectedMagicNumber[i]) {
                throw new IOException("Error reading .cas file: magic number mismatch");
            }
        }
        // All version entries are compared at the length of the first one. An empty entry returns
        // 0 without consuming any bytes.
        byte[] actualVersionNumber = new byte[expectedVersionNumbers[0].length];
        if (actualVersionNumber.length == 0) {
            return 0;
        }
        CasIoTools.readFully(is, actualVersionNumber);
        for (int v = 0; v < expectedVersionNumbers.length; v++) {
            boolean found = true;
            for (int i = 0; i < actualVersionNumber.length; i++) {
                if (expectedVersionNumbers[v][i] != actualVersionNumber[i]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return v;
            }
        }

        throw new IOException("Error reading .cas file: .cas files version not supported");
    }

    /**
     * Field order: flag set, sequence count (width set by version), residue count as a long, first
     * file name, then a second name only when TWO_FILES is set. The stream must be positioned at
     * the start of a file entry.
     */
    static CasMetaDataBuilder.FileInfo readFileInfo(int version, InputStream is) throws IOException {
        Set<CasMetaDataBuilder.FileFlags> flags = CasIoTools.readEnumSet(is, CasMetaDataBuilder.FileFlags.class);
        long sequenceCount = readSequenceCount(version, is);
        long residueCount = CasIoTools.readLong(is);
        String fileName1 = CasIoTools.readString(is);
        String fileName2;
        if (flags.contains(CasMetaDataBuilder.FileFlags.TWO_FILES)) {
            fileName2 = CasIoTools.readString(is);
        } else {
            fileName2 = null;
        }
        return new CasMetaDataBuilder.FileInfo(flags, fileName1, fileName2, sequenceCount, residueCount);
    }

    /**
     * Version indices 0 and 1 store counts in 4 bytes, and later versions store a full long.
     */
    static long readSequenceCount(int version, InputStream is) throws IOException {
        if (version < 2) {
            // The mask reads the 4 bytes as unsigned. A raw int of -1 becomes 4294967295 rather
            // than a negative count.
            return 0xFFFFFFFFL & CasIoTools.readNumber(is, 4);
        } else {
            return CasIoTools.readLong(is);
        }
    }

    /**
     * A one-byte type code selects the layout. Type 0 leaves the builder without a scheme. Types 1
     * to 4 read 2-byte values, plus a final 1-byte alignment type for types 2 to 4, into arrays of
     * 8, 9, 10 and 14 entries in read order. Any other code throws.
     */
    static void readScoringScheme(CasMetaDataBuilder builder, InputStream is) throws IOException {
        int type = CasIoTools.readNumber(is, 1);
        if (type == 0) { // no scoring scheme stored
            return;
        }

        if (type == 1) {
            int insertionFirstCost = CasIoTools.readNumber(is, 2);
            int insertionExtCost = CasIoTools.readNumber(is, 2);
            int deletionFirstCost = CasIoTools.readNumber(is, 2);
            int deletionExtCost = CasIoTools.readNumber(is, 2);
            int matchScore = CasIoTools.readNumber(is, 2);
            int transitionScore = CasIoTools.readNumber(is, 2);
            int transvertionScore = CasIoTools.readNumber(is, 2);
            int unknownScore = CasIoTools.readNumber(is, 2);
            builder.setScoringScheme(new CasMetaDataBuilder.ScoringSchemeInfo(type, new int[]{insertionFirstCost, insertionExtCost, deletionFirstCost, deletionExtCost,
                    matchScore, transitionScore, transvertionScore, unknownScore}));
        } else if (type == 2) {
            int insertionFirstCost = CasIoTools.readNumber(is, 2);
            int insertionExtCost = CasIoTools.readNumber(is, 2);
            int deletionFirstCost = CasIoTools.readNumber(is, 2);
            int deletionExtCost = CasIoTools.readNumber(is, 2);
            int matchScore = CasIoTools.readNumber(is, 2);
            int transitionScore = CasIoTools.readNumber(is, 2);
            int transvertionScore = CasIoTools.readNumber(is, 2);
            int unknownScore = CasIoTools.readNumber(is, 2);
            int alignmentType = CasIoTools.readNumber(is, 1);
            builder.setScoringScheme(new CasMetaDataBuilder.ScoringSchemeInfo(type, new int[]{insertionFirstCost, insertionExtCost, deletionFirstCost, deletionExtCost,
                    matchScore, transitionScore, transvertionScore, unknownScore, alignmentType}));

        } else if (type == 3) {
            int insertionFirstCost = CasIoTools.readNumber(is, 2);
            int insertionExtCost = CasIoTools.readNumber(is, 2);
            int deletionFirstCost = CasIoTools.readNumber(is, 2);
            int deletionExtCost = CasIoTools.readNumber(is, 2);
            int matchScore = CasIoTools.readNumber(is, 2);
            int transitionScore = CasIoTools.readNumber(is, 2);
            int transvertionScore = CasIoTools.readNumber(is, 2);
            int unknownScore = CasIoTools.readNumber(is, 2);
            int colorSpaceError = CasIoTools.readNumber(is, 2);
            int alignmentType = CasIoTools.readNumber(is, 1);
            builder.setScoringScheme(new CasMetaDataBuilder.ScoringSchemeInfo(type, new int[]{insertionFirstCost, insertionExtCost, deletionFirstCost, deletionExtCost,
                    matchScore, transitionScore, transvertionScore, unknownScore, colorSpaceError, alignmentType}));
        } else if (type == 4) {
            int insertionFirstCost = CasIoTools.readNumber(is, 2);
            int insertionExtCost = CasIoTools.readNumber(is, 2);
            int deletionFirstCost = CasIoTools.readNumber(is, 2);
            int deletionExtCost = CasIoTools.readNumber(is, 2);
            // Type 4 alone carries a second set of four gap costs, placed after the first four in
            // the array.
            int insertionFirstCostOtherGapType = CasIoTools.readNumber(is, 2);
            int insertionExtCostOtherGapType = CasIoTools.readNumber(is, 2);
            int deletionFirstCostOtherGapType = CasIoTools.readNumber(is, 2);
            int deletionExtCostOtherGapType = CasIoTools.readNumber(is, 2);
            int matchScore = CasIoTools.readNumber(is, 2);
            int transitionScore = CasIoTools.readNumber(is, 2);
            int transvertionScore = CasIoTools.readNumber(is, 2);
            int unknownScore = CasIoTools.readNumber(is, 2);
            int colorSpaceError = CasIoTools.readNumber(is, 2);
            int alignmentType = CasIoTools.readNumber(is, 1);
            builder.setScoringScheme(new CasMetaDataBuilder.ScoringSchemeInfo(type, new int[]{insertionFirstCost, insertionExtCost, deletionFirstCost, deletionExtCost, insertionFirstCostOtherGapType, insertionExtCostOtherGapType, deletionFirstCostOtherGapType, deletionExtCostOtherGapType,
                    matchScore, transitionScore, transvertionScore, unknownScore, colorSpaceError, alignmentType}));

        } else {
            throw new IOException("Error reading .cas file: unknown scoring scheme type " + type + ". Furthermore please check the available disk space.");
        }
    }

    /**
     * The reference number is the loop index from readCas, so references are numbered in file
     * order from 0. The returned length fills referenceLengths.
     */
    static int readReference(CasBuilder builder, InputStream is, int referenceNumber) throws IOException, PersistenceException, InterruptedException {
        int referenceLength = CasIoTools.readNumber(is, 4);
        Set<CasBuilder.ReferenceFlags> flags = CasIoTools.readEnumSet(is, CasBuilder.ReferenceFlags.class);
        builder.addReference(new CasBuilder.ReferenceInfo(referenceLength, referenceNumber, flags));
        return referenceLength;
    }

    /**
     * The version index chooses the layout. Version 0 has one record per read. Later versions
     * start with a flag byte and may carry several alternative alignments, and each alternative
     * goes to builder.addMatch as its own MatchInfo.
     */
    static void readMatch(int version, CasBuilder builder, InputStream is, int referenceIndexByteCount, int referencePositionByteCount, int[] referenceLengths) throws IOException, PersistenceException, InterruptedException {
        if (version == 0) {
            // A length of 0 marks a read with no match, and nothing else follows it. A negative
            // length is rejected before the match data array is allocated.
            int byteCount = CasIoTools.readFlexNumber(is); // unmapped reads will have byteCount = 0
            if (byteCount == 0) {
                builder.addNoMatch();
                return;
            }
            if (byteCount < 0) {
                throw new IOException("Read error: invalid match data length " + byteCount + " in .cas file");
            }
            int referenceNumber = CasIoTools.readNumber(is, referenceIndexByteCount);
            checkReferenceNumber(referenceNumber, referenceLengths);
            int referencePosition = CasIoTools.readNumber(is, referencePositionByteCount);
            Set<CasBuilder.MatchFlags> flags = CasIoTools.readEnumSet(is, CasBuilder.MatchFlags.class);
            // The stored count is offset by 2: a stored 0 means 2 matches. Without MULTI_MATCH the
            // count is 1.
            int matchCount = flags.contains(CasBuilder.MatchFlags.MULTI_MATCH) ? (CasIoTools.readFlexNumber(is) + 2) : 1;
            byte[] matchData = new byte[byteCount];
            CasIoTools.readFully(is, matchData);
            builder.addMatch(new CasBuilder.MatchInfo(referenceNumber, referencePosition, flags, matchCount, (byte) 0, matchData));
        } else { // version >= 1
            // Flag byte bits: 1 matched, 2 has match count, 4 has alternatives, 8 part of pair.
            // Without bit 1, nothing else follows for this read.
            int casMatchFlags = CasIoTools.readByte(is);
            if ((casMatchFlags & 1) == 0) {
                builder.addNoMatch();
                return;
            }
            // Both counts are stored minus 2, as in version 0. For example, a stored 3 gives 5,
            // and an absent field gives 1.
            int matchCount = (casMatchFlags & 2) != 0
                    ? CasIoTools.readFlexNumber(is) + 2//HAS_NUMBER = 0x2;
                    : 1;
            int alignmentCount = (casMatchFlags & 4) != 0
                    ? CasIoTools.readFlexNumber(is) + 2//HAS_ALTERNATIVES = 0x4;
                    : 1;
            for (int i = 0; i < alignmentCount; i++) {
                // A fresh set per alternative keeps bits from one alignment's own flag byte out of
                // the next alternative. The read-level bits 2 and 8 are copied into every set.
                Set<CasBuilder.MatchFlags> flags = EnumSet.noneOf(CasBuilder.MatchFlags.class);
                if ((casMatchFlags & 2) != 0/*HAS_NUMBER*/) {
                    flags.add(CasBuilder.MatchFlags.MULTI_MATCH);
                }
                if ((casMatchFlags & 8) != 0) {
                    flags.add(CasBuilder.MatchFlags.PART_OF_PAIR);
                }
                //reads match data
                int byteCount = CasIoTools.readFlexNumber(is);
                if (byteCount < 0) {
                    throw new IOException("Read error: invalid match data length " + byteCount + " in .cas file");
                }
                int referenceNumber = CasIoTools.readNumber(is, referenceIndexByteCount); //contig pointer
                checkReferenceNumber(referenceNumber, referenceLengths);
                int referencePosition = CasIoTools.readNumber(is, referencePositionByteCount);
                int alignflags = CasIoTools.readByte(is);
                if ((alignflags & 1) != 0/*REVERSED*/) {
                    flags.add(CasBuilder.MatchFlags.REVERSED);
                }
                // A quality byte follows only when bit 2 of the alignment flags is set. Otherwise
                // the quality passed on is 0.
                byte quality;
                if ((alignflags & 2) != 0/*HAS_QUALITY*/) {
                    flags.add(CasBuilder.MatchFlags.HAS_QUALITY);
                    quality = (byte) is.read();
                } else {
                    quality = 0;
                }
                int wrappedReferencePosition;
                if ((alignflags & 4) != 0/*WRAPPED*/) {
                    flags.add(CasBuilder.MatchFlags.WRAPPED);
                    int wrapPoint = CasIoTools.readFlexNumber(is);
                    // The reference number was already checked, so the array index is in range.
                    // For example, position 50 with wrap point 0 on a reference of length 1000
                    // gives 1050.
                    wrappedReferencePosition = referencePosition + (wrapPoint + 1) * referenceLengths[referenceNumber];
                } else {
                    wrappedReferencePosition = referencePosition;
                }
                if ((alignflags & 8) != 0/*READ_CONVERSION*/) {
                    flags.add(CasBuilder.MatchFlags.READ_CONVERSION);
                }
                if ((alignflags & 16) != 0/*REFERENCE_CONVERSION*/) {
                    flags.add(CasBuilder.MatchFlags.REFERENCE_CONVERSION);
                }
                byte[] matchData = new byte[byteCount];
                CasIoTools.readFully(is, matchData);
                // The index i and alignmentCount tell the builder which alternative of this read
                // the record is.
                builder.addMatch(new CasBuilder.MatchInfo(referenceNumber, wrappedReferencePosition, flags, matchCount, quality, matchData, i, alignmentCount));
            }
        }
    }

    /**
     * Valid numbers run from 0 to referenceCount - 1, the length of referenceLengths.
     */
    private static void checkReferenceNumber(int referenceNumber, int[] referenceLengths) throws IOException {
        if (referenceNumber < 0 || referenceNumber >= referenceLengths.length) {
            throw new IOException("Read error: invalid reference number " + referenceNumber + " in .cas file");
        }
    }
}
