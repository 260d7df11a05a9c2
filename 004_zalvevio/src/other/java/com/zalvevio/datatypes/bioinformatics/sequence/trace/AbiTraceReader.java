/*
 * Parses a binary ABI trace file into trace data and quality scores. readFile2 loads the whole
 * file into memory and finds the header at byte 0 or byte 128. It then reads a directory of
 * 28-byte records and dispatches each record by tag name to fill the reader's fields and the
 * TraceDataImpl. Afterwards it builds a per-base confidence vector, reorders the channel samples
 * to ACGT, and stores the toString summary on the trace data. The getters and toString report only
 * what the most recent readFile2 call has set.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.TrimQualityTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;

/**
 * An AbiTraceReader reads a binary ABI trace file.
 */
final class AbiTraceReader {
    /**
     * Used only to warn when a file's record count fails the sanity check.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "AbiTraceReader");
    
    private final File file;
    /**
     * Stays null until readFile2 runs, which toString uses to tell that nothing has been read yet.
     */
    private TraceDataImpl traceData;
    private QualityScores qualityScores;
    /**
     * Each of these stays null when its tag is absent or its record holds a different kind of
     * data.
     */
    private String machineName, modelName, softwareVersion2, sampleName;
    private int[] confidenceValues;
    /**
     * Filled from the S/N% record; toString prints its first four entries.
     */
    private int[] scalingFactors;

    //==========================================================================
    AbiTraceReader(File file) {
        // No I/O happens here; the file is opened only by readFile2.
        this.file = file;
    }
    //==========================================================================
    AbiTraceReader(String fileName) {
        this(new File(fileName));
    }
    //==========================================================================
    public String getMachineName() {
        return machineName;
    }
    //==========================================================================
    public String getSampleName() {
        return sampleName;
    }
    //==========================================================================
    public String getModelName() {
        return modelName;
    }
    //==========================================================================
    @Override
    public String toString() {
        // Nothing has been parsed before readFile2, so none of the fields below can be reported
        // yet.
        if (traceData == null)
            return "AbiTrace[nothing read]";
        int trimStart = 0;
        int trimEnd = 0;
        // The trim bounds stay 0 when no PCON record supplied confidence values.
        if (qualityScores.getConfidence() != null) {
            ClcPair qtrim = TrimQualityTools.trim(qualityScores.getConfidence(),
                                                  qualityScores.isReverse());
            trimStart = qtrim.firstInt;
            trimEnd = qtrim.secondInt;
        }
        // The converted order is reported as ACGT because readFile2 converts the samples before it
        // calls toString.
        return "AbiTrace[" + "\n"
        + "  trim start = " + trimStart + "\n"
        + "  trim end = " + trimEnd + "\n" 
        + "  software version = " + traceData.version + "\n"
        + "  software version2 = " + softwareVersion2 + "\n"
        + "  samples = " + traceData.samples + "\n"
        + "  comments = " + traceData.comments + "\n"
        + "  sequence = " + traceData.sequence + "\n"
        + "  machine name = " + machineName + "\n"
        + "  machine model = " + modelName + "\n"
        + "  sample name = " + sampleName + "\n"
        + "  nr of bases = " + traceData.bases + "\n"
        + "  stored dna order = " + traceData.dnaOrder + "\n"
        + "  data converted to dna order = " + "ACGT" + "\n"
        + (scalingFactors == null ? "" :
            ("  scaling factors = ("
                + scalingFactors[0] + "," + scalingFactors[1] + "," +
                  scalingFactors[2] + "," + scalingFactors[3]
                + ") in " + "ACGT" + " order" + "\n"))
        + "]";
    }
    //==========================================================================
    private int[] readIntArray(byte[] bytes, AbiRecord record) {
        // Element i is read at dataOffset + i * elementSize, so for 2-byte elements element 3
        // starts 6 bytes past the data offset. Sizes other than 4 or 2 are read as one byte per
        // element.
        int[] result = new int[record.getElementCount()];
        int elementSize = record.getElementSize();
        int offset = record.getDataOffset();
        for (int i = 0; i < record.getElementCount(); i++) {
            if (elementSize == 4)
                result[i] = TraceDataReaderTools.bytesToInt32Hi(bytes, offset + i * elementSize);
            else if (elementSize == 2)
                result[i] = TraceDataReaderTools.bytesToInt16Hi(bytes, offset + i * elementSize);
            else
                result[i] = TraceDataReaderTools.b2i(bytes[offset + i * elementSize]);
        }
        return result;
    }
    //==========================================================================
    private String readString(byte[] bytes, AbiRecord record) {
        byte[] result;
        // Data of at most 4 bytes is held inside the directory entry itself, at 20 bytes past the
        // item offset, rather than at the data offset.
        if (record.getDataSize() <= 4) {
            int size = record.getDataSize();
            result = new byte[size];
            int offset = record.getItemOffset();
            for (int i = 0; i < size; i++)
                result[i] = bytes[offset + 20 + i];
        } else {
            int offset = record.getDataOffset();
            int start = 0, size;
            // Char data takes its length from the element count. Any other kind stores a length
            // byte first, so copying starts one byte after the offset.
            if (record.isCharData())
                size = record.getElementCount();
            else {
                size = TraceDataReaderTools.b2i(bytes[offset]);
                start += 1;
            }
            result = new byte[size];
            for (int i = 0; i < size; i++)
                result[i] = bytes[offset + i + start];
        }
        // Bytes are decoded with the platform default charset.
        return new String(result);
    }
    //==========================================================================
    /**
     * Returns the parsed trace data and quality scores, or null if the file is ignored.
     */
    ClcPair readFile2() throws FileNotFoundException, IOException {
        // Each call replaces the previous results, so the fields reflect only the latest file
        // read.
        traceData = new TraceDataImpl(2);
        qualityScores = new QualityScores();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is sized from the file length, and the whole file is parsed from this one
            // array.
            byte[] bytes = new byte[(int)file.length()];
            String absolutePath = file.getAbsolutePath();

            fis.read(bytes);

            int offset = 0;
            // The header is accepted at byte 0 or, failing that, at byte 128. The chosen offset is
            // added to every header and directory position read below.
            if ((bytes[0] == 'A' && bytes[1] == 'B' && bytes[2] == 'I') || bytes[3] == 'F')
                offset = 0;
            else if ((bytes[128] == 'A' && bytes[129] == 'B' && bytes[130] == 'I') || bytes[131] == 'F')
                offset = 128;
            else
                throw new IOException("Invalid ABI format " +
                        "in readFile(" + absolutePath + ")");
            // The record count sits 18 bytes into the header, and the directory offset sits 26
            // bytes in.
            int numberOfRecords = TraceDataReaderTools.bytesToInt32Hi(bytes, 18 + offset);
            // sanity check
            if (numberOfRecords > 1000000) {
                logger.warn("AbiTraceReader suggests that file " +
                        file.getAbsolutePath() + " contains " + numberOfRecords + " records, " +
                        "which seems unlikely. File is ignored.");
                return null;
            }
            int directoryOffset = TraceDataReaderTools.bytesToInt32Hi(bytes, 26 + offset);

            ArrayList<AbiRecord> records = new ArrayList<AbiRecord>(numberOfRecords);
            // Directory entries are 28 bytes apart, so the third entry starts at directoryOffset +
            // offset + 56.
            for (int i = 0, loffset = 0; i < numberOfRecords; i++, loffset += 28) {
                records.add(new AbiRecord(bytes, directoryOffset + offset + loffset, offset));
            }

            // Only the first DATA record with element type 9 or more sizes the sample array. Later
            // channels read that same sample count, whatever their own element count is.
            boolean first_data = true;
            boolean first_PEAK = true;
            for (AbiRecord r: records) {
                // Each tag is used only when its record has the expected data kind and is
                // otherwise skipped. A later record with the same tag overwrites an earlier one.
                if (r.getTagName().equals("MCHN")) {
                    if (r.isStringData()) {
                        machineName = readString(bytes, r);
                    }
                } else if (r.getTagName().equals("MODL")) {
                    if (r.isCharData()) {
                        modelName = readString(bytes, r);
                    }
                } else if (r.getTagName().equals("FWO_")) {
                    if (r.isCharData()) {
                        traceData.dnaOrder = readString(bytes, r);
                        // The order string is both stored and applied, so convertToDnaOrder later
                        // knows the stored channel order.
                        traceData.setDnaOrder(traceData.dnaOrder);
                    }
                } else if (r.getTagName().equals("SMPL")) {
                    if (r.isStringData()) {
                        sampleName = readString(bytes, r);
                    }
                } else if (r.getTagName().equals("PBAS")) {
                    if (r.isCharData()) {
                        // Only records whose element type is 1 supply the called bases, and the
                        // base count follows the string length.
                        if (r.getElementType() == 1) {
                            traceData.sequence = new StringBuffer(readString(bytes, r));
                            traceData.bases = traceData.sequence.length();
                        }
                    }
                } else if (r.getTagName().equals("PLOC")) {
                    if (r.isShortData()) {
                        if (r.getElementType() == 1) {
                            traceData.peaks = readIntArray(bytes, r);
                        }
                    }
                } else if (r.getTagName().equals("PCON")) {
                    if (r.isByteData()) {
                        if (r.getElementType() == 1) {
                            confidenceValues = readIntArray(bytes, r);
                        }
                    }
                } else if (r.getTagName().equals("S/N%")) {
                    if (r.isShortData()) {
                        if (r.getElementType() == 1) {
                            scalingFactors = readIntArray(bytes, r);
                        }
                    }
                } else if (r.getTagName().equals("SVER")) {
                    // A version record with element type 1 becomes the trace version, and any
                    // other one goes to softwareVersion2.
                    if (r.isStringData()) {
                        if (r.getElementType() == 1) {
                            traceData.version = readString(bytes, r);
                        } else {
                            softwareVersion2 = readString(bytes, r);
                        }
                    }
                } else if (r.getTagName().equals("PEAK")) {
                    if (first_PEAK) {
                        first_PEAK = false;
                    }
                }
                // Every record other than DATA is finished at this point.
                if (!r.getTagName().equals("DATA")) {
                    continue;
                }
                if (r.getElementType() >= 9 && first_data) {
                    traceData.samples = r.getElementCount();
                    traceData.data = new short[4][traceData.samples];
                    first_data = false;
                }
                // channel data from here
                if (r.getElementType() >= 9) {
                    int roffset = r.getDataOffset();
                    int is = r.getElementSize();
                    int pt = 0;
                    // Element types 9 to 12 select channel columns 0 to 3, in the file's stored
                    // order.
                    switch (r.getElementType()) {
                        case 9:
                            pt = 0;
                            break;
                        case 10:
                            pt = 1;
                            break;
                        case 11:
                            pt = 2;
                            break;
                        case 12:
                            pt = 3;
                            break;
                    }
                    // The minimum and maximum are tracked across all four channels together.
                    for (int j = 0; j < traceData.samples; j++) {
                        int sample = 0;
                        // Samples with an element size other than 2 or 4 are left as 0.
                        if (is == 2) {
                            sample = TraceDataReaderTools.bytesToInt16Hi(bytes, roffset + j * is);
                        } else if (is == 4) {
                            sample = TraceDataReaderTools.bytesToInt32Hi(bytes, roffset + j * is);
                        }
                        if (sample < traceData.minSample)
                            traceData.minSample = sample;
                        if (sample > traceData.maxSample)
                            traceData.maxSample = sample;
                        traceData.setValue(j, pt, sample);
                    }
                }
            }
            // create a confidence vector

            byte[] qcon = new byte[traceData.bases];
            // The vector always has one entry per base. For example, with 5 bases and 3 values the
            // last two entries are 0, and values past the base count are dropped. The byte cast
            // keeps only the low 8 bits. With no PCON record, no confidence is set.
            if (confidenceValues != null) {
                for (int i = 0; i < traceData.bases; i++)
                    if (i < confidenceValues.length)
                        qcon[i] = (byte)confidenceValues[i];
                    else
                        qcon[i] = 0;
                qualityScores.setConfidence(qcon);
                qualityScores.checkConfidence();
            }
            // Each sample point is reordered from the stored order to ACGT, and the order label is
            // then updated to match.
            for (int i = 0; i < traceData.samples; i++)
                traceData.convertToDnaOrder(i, "ACGT");
            traceData.setDnaOrder("ACGT");
            // store the summary text on the trace data
            traceData.toString = toString();
            // The pair holds the trace data first and the quality scores second.
            return new ClcPair(traceData, qualityScores);
        } finally {
            // The stream is closed on every path, including the early null return and thrown
            // exceptions.
            if (fis != null) fis.close();
        }
    }
    //==========================================================================
}
