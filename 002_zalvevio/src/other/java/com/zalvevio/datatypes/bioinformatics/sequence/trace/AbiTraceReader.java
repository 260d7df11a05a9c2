/*
 * Parses an ABI trace file from disk into a TraceDataImpl and a QualityScores, which readFile2
 * returns together as a ClcPair. The whole file is loaded into one byte array, and the header is
 * located at byte 0 or byte 128. The directory of 28-byte records that the header points to is
 * turned into AbiDirectoryEntry objects. Each record is matched by its four-character name and
 * read with readString or readIntArray, and every read is preceded by a check call that throws
 * IOException if the bytes fall outside the array. The text fields filled along the way are
 * exposed by getters and summarised by toString, whose result is also stored in the trace data.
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

final class AbiTraceReader {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AbiTraceReader");
    private String machineName;
    private String machineModel;
    private String softwareVersion2;
    private String sampleName;
    /**
     * Raw per-base values from the PCON record, kept only until readFile2 copies them into
     * qualityScores.
     */
    private int[] qualityValues;
    /**
     * Values from the S/N% record; toString prints them as four numbers in ACGT order.
     */
    private int[] signalStrengths;
    private final File file;
    /**
     * Replaced at the start of every readFile2 call, together with qualityScores; until then
     * toString reports that nothing was read.
     */
    private TraceDataImpl traceData;
    private QualityScores qualityScores;

    AbiTraceReader(final File file) {
        this.file = file;
    }

    AbiTraceReader(final String path) {
        this(new File(path));
    }

    public String getMachineName() {
        return machineName;
    }

    public String getSampleName() {
        return sampleName;
    }

    public String getMachineModel() {
        return machineModel;
    }

    @Override
    public String toString() {
        if (traceData == null) {
            return "AbiTrace[nothing read]";
        }
        String s = "AbiTrace[\n";
        int trimStart = 0, trimEnd = 0;
        // Trim bounds come from the confidence values, which exist only if a PCON record was read;
        // otherwise both are reported as 0.
        if (qualityScores.getConfidence() != null) {
            ClcPair p = TrimQualityTools.trim(qualityScores.getConfidence(), qualityScores.isReverse());
            trimStart = p.firstInt;
            trimEnd = p.secondInt;
        }
        s += "  trim start = " + trimStart + "\n";
        s += "  trim end = " + trimEnd + "\n";
        s += "  software version = " + traceData.version + "\n";
        s += "  software version2 = " + softwareVersion2 + "\n";

        s += "  samples = " + traceData.samples + "\n";
        s += "  comments = " + traceData.comments + "\n";
        s += "  sequence = " + traceData.sequence + "\n";
        s += "  machine name = " + machineName + "\n";
        s += "  machine model = " + machineModel + "\n";
        s += "  sample name = " + sampleName + "\n";

        s += "  nr of bases = " + traceData.bases + "\n";
        s += "  stored dna order = " + traceData.dnaOrder + "\n";
        // By the time readFile2 calls toString, the samples have already been converted, so the
        // order shown here is fixed.
        s += "  data converted to dna order = " + "ACGT" + "\n";
        s += signalStrengths == null
                ? ""
                : "  scaling factors = (" + signalStrengths[0]
                + "," + signalStrengths[1]
                + "," + signalStrengths[2]
                + "," + signalStrengths[3]
                + ") in " + "ACGT" + " order\n";
        s += "]";
        return s;
    }

    /**
     * Element size picks the decoding: 4 reads 32-bit values, 2 reads 16-bit values, and any other
     * size reads one byte per element at a stride of size. For example, size 2 and i = 3 read at
     * dataAddress + 6. Callers run checkIntArray first, so every index stays inside the array.
     */
    private int[] readIntArray(final byte[] data, final AbiDirectoryEntry entry) {
        int[] array = new int[entry.getNumElements()];
        int size = entry.getElementSize();
        int dataAddress = entry.getDataAddress();
        for (int i = 0; i < entry.getNumElements(); i++) {
            if (size == 4) {
                array[i] = TraceDataReaderTools.bytesToInt32Hi(data, dataAddress + i * size);
            } else if (size == 2) {
                array[i] = TraceDataReaderTools.bytesToInt16Hi(data, dataAddress + i * size);
            } else {
                array[i] = TraceDataReaderTools.b2i(data[dataAddress + i * size]);
            }
        }
        return array;
    }

    /**
     * Works in long arithmetic so that start + length cannot overflow. For example, start 100 and
     * length 28 on a 120-byte array fail because 128 > 120, and any negative start or length fails
     * too.
     */
    private static void checkRange(final byte[] data, final long start, final long length, final String fnm)
            throws IOException {
        if (start < 0 || length < 0 || start + length > data.length) {
            throw new IOException("Invalid ABI format in readFile" + "(" + fnm + ")");
        }
    }

    /**
     * An element size below 1 is rejected, so the checked span numElements * size is never zero or
     * negative for a non-empty array. For example, 100 two-byte elements must fit in 200 bytes.
     */
    private static void checkIntArray(final byte[] data, final AbiDirectoryEntry entry, final String fnm)
            throws IOException {
        int size = entry.getElementSize();
        if (size < 1) {
            throw new IOException("Invalid ABI format in readFile" + "(" + fnm + ")");
        }
        checkRange(data, entry.getDataAddress(), (long) entry.getNumElements() * size, fnm);
    }

    /**
     * Mirrors the three layouts that readString handles, so each readString call is preceded by a
     * check of exactly the bytes it will touch.
     */
    private static void checkString(final byte[] data, final AbiDirectoryEntry entry, final String fnm)
            throws IOException {
        if (entry.getRecordLength() <= 4) {
            checkRange(data, entry.getEntryOffset() + 20L, entry.getRecordLength(), fnm);
        } else if (entry.isCharValue()) {
            checkRange(data, entry.getDataAddress(), entry.getNumElements(), fnm);
        } else {
            // The length byte is range-checked on its own first, because its value is read on the
            // next line to size the remaining check.
            checkRange(data, entry.getDataAddress(), 1, fnm);
            checkRange(data, entry.getDataAddress() + 1L,
                    TraceDataReaderTools.b2i(data[entry.getDataAddress()]), fnm);
        }
    }

    private String readString(final byte[] data, final AbiDirectoryEntry entry) {
        byte[] chars;
        // Inline case: up to four characters are taken from the record itself, 20 bytes past its
        // start, and the data address is ignored.
        if (entry.getRecordLength() <= 4) {
            chars = new byte[entry.getRecordLength()];
            int entryOffset = entry.getEntryOffset();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = data[entryOffset + 20 + i];
            }
            return new String(chars);
        } else {
            int dataAddress = entry.getDataAddress();
            int length;
            int inc = 0;
            // Character records use numElements as the length, with no length byte to skip.
            if (entry.isCharValue()) {
                length = entry.getNumElements();
            } else {
                // skipping the length byte
                length = TraceDataReaderTools.b2i(data[dataAddress]);
                inc = 1;
            }
            chars = new byte[length];
            for (int i = 0; i < length; i++) {
                chars[i] = data[dataAddress + i + inc];
            }
            return new String(chars);
        }
    }

    /**
     * Throws IOException when no header signature is found or any record points outside the file,
     * and returns null when the directory count exceeds one million. The stream is closed in every
     * case.
     */
    ClcPair readFile2() throws FileNotFoundException, IOException {
        traceData = new TraceDataImpl(2);
        qualityScores = new QualityScores();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // The whole file is read into memory at once, with its length narrowed to int.
            byte[] data = new byte[new Long(file.length()).intValue()];
            String fnm = file.getAbsolutePath();

            inputStream.read(data);

            int offset = -1;

            // The header signature is looked for at the start or after a 128 byte prefix
            if (data.length >= 4 && ((data[0] == 'A' && data[1] == 'B' && data[2] == 'I') || data[3] == 'F')) {
                offset = 0;
            } else if (data.length >= 132
                    && ((data[128] == 'A' && data[129] == 'B' && data[130] == 'I') || data[131] == 'F')) {
                offset = 128;
            } else {
                throw new IOException("Invalid ABI format in readFile" + "(" + fnm + ")");
            }

            // 30 bytes cover the header up to and including the directory offset field, which is
            // read at offset + 26.
            checkRange(data, offset, 30, fnm);
            int pos = offset + 18;
            int nrOfDirEntries = TraceDataReaderTools.bytesToInt32Hi(data, pos);
            // The count is capped before the list is allocated; a negative count fails the
            // checkRange call below, since the length becomes negative.
            if (nrOfDirEntries > 1000000) {
                LOGGER.warn("AbiTraceReader suggests that file " + file.getAbsolutePath()
                        + " contains " + nrOfDirEntries + " records, which seems unlikely. File is ignored.");
                return null;
            }
            int dirOffset = TraceDataReaderTools.bytesToInt32Hi(data, offset + 26);
            int dirElementLength = 28;
            // The directory offset is relative to the header start. For example, three records
            // need 84 bytes starting at offset + dirOffset.
            checkRange(data, (long) offset + dirOffset, (long) nrOfDirEntries * dirElementLength, fnm);
            ArrayList<AbiDirectoryEntry> dirEntries = new ArrayList<AbiDirectoryEntry>(nrOfDirEntries);
            int offs = 0;
            for (int i = 0; i < nrOfDirEntries; i++) {
                int realoffset = offset + dirOffset + offs;
                // The header position is passed as the base, so each entry's data address is
                // shifted by the same prefix as the header.
                dirEntries.add(new AbiDirectoryEntry(data, realoffset, offset));
                offs += dirElementLength;
            }

            boolean firstData = true;
            boolean noPeak = true;

            // Records are handled in file order, so when a name and tag occur more than once, the
            // later record overwrites the earlier value.
            for (AbiDirectoryEntry entry : dirEntries) {


                if (entry.getName().equals("MCHN")) {
                    if (entry.isPString()) {
                        checkString(data, entry, fnm);
                        machineName = readString(data, entry);
                    }
                } else if (entry.getName().equals("MODL")) {
                    if (entry.isCharValue()) {
                        checkString(data, entry, fnm);
                        machineModel = readString(data, entry);
                    }
                } else if (entry.getName().equals("FWO_")) {
                    if (entry.isCharValue()) {
                        checkString(data, entry, fnm);
                        traceData.dnaOrder = readString(data, entry);
                        traceData.setDnaOrder(traceData.dnaOrder);
                    }
                } else if (entry.getName().equals("SMPL")) {
                    if (entry.isPString()) {
                        checkString(data, entry, fnm);
                        sampleName = readString(data, entry);
                    }
                } else if (entry.getName().equals("PBAS")) {
                    // Only tag 1 fills the sequence, and its length sets traceData.bases, which
                    // later sizes the quality array.
                    if (entry.isCharValue()) {
                        if (entry.getTagNumber() == 1) {
                            checkString(data, entry, fnm);
                            traceData.sequence = new StringBuffer(readString(data, entry));
                            traceData.bases = traceData.sequence.length();
                        }
                    }
                } else if (entry.getName().equals("PLOC")) {
                    if (entry.isShortType()) {
                        if (entry.getTagNumber() == 1) {
                            checkIntArray(data, entry, fnm);
                            traceData.peaks = readIntArray(data, entry);
                        }
                    }
                } else if (entry.getName().equals("PCON")) {
                    if (entry.isCharType()) {
                        if (entry.getTagNumber() == 1) {
                            checkIntArray(data, entry, fnm);
                            qualityValues = readIntArray(data, entry);
                        }
                    }
                } else if (entry.getName().equals("S/N%")) {
                    if (entry.isShortType()) {
                        if (entry.getTagNumber() == 1) {
                            checkIntArray(data, entry, fnm);
                            signalStrengths = readIntArray(data, entry);
                        }
                    }
                } else if (entry.getName().equals("SVER")) {
                    // Tag 1 sets traceData.version and any other tag sets softwareVersion2; in
                    // each case the last matching record wins.
                    if (entry.isPString()) {
                        checkString(data, entry, fnm);
                        if (entry.getTagNumber() == 1) {
                            traceData.version = readString(data, entry);
                        } else {
                            softwareVersion2 = readString(data, entry);
                        }
                    }
                } else if (entry.getName().equals("PEAK") && noPeak) {
                    noPeak = false;
                }

                // The first DATA record with tag 9 or higher sets the sample count and allocates
                // four channels, and every later channel is read using that same count.
                if (entry.getName().equals("DATA")) {
                    if (entry.getTagNumber() >= 9 && firstData) {
                        checkRange(data, entry.getDataAddress(),
                                (long) entry.getNumElements() * Math.max(entry.getElementSize(), 1), fnm);
                        traceData.samples = entry.getNumElements();
                        traceData.data = new short[4][traceData.samples];
                        firstData = false;
                    }

                    if (entry.getTagNumber() >= 9) {
                        int channel = 0;
                        int dAddr = entry.getDataAddress();
                        int elemSize = entry.getElementSize();
                        // Only 2- and 4-byte elements are range-checked and decoded; for any other
                        // size every value stays 0.
                        if (elemSize == 2 || elemSize == 4) {
                            checkRange(data, dAddr, (long) traceData.samples * elemSize, fnm);
                        }
                        // Tags 9 to 12 select channels 0 to 3.
                        switch (entry.getTagNumber()) {
                            case 9:
                                channel = 0;
                                break;
                            case 10:
                                channel = 1;
                                break;
                            case 11:
                                channel = 2;
                                break;
                            case 12:
                                channel = 3;
                                break;
                        }

                        // Samples are laid out contiguously, so with elemSize 2 sample 3 is read
                        // at dAddr + 6.
                        for (int sample = 0; sample < traceData.samples; sample++) {
                            int val = 0;
                            if (elemSize == 2) {
                                val = TraceDataReaderTools.bytesToInt16Hi(data, dAddr + sample * elemSize);
                            } else if (elemSize == 4) {
                                val = TraceDataReaderTools.bytesToInt32Hi(data, dAddr + sample * elemSize);
                            }

                            // The minimum and maximum are tracked across all four channels
                            // together.
                            if (val < this.traceData.minSample) {
                                this.traceData.minSample = val;
                            }
                            if (val > this.traceData.maxSample) {
                                this.traceData.maxSample = val;
                            }
                            traceData.setValue(sample, channel, val);
                        }
                    }
                }
            }

            // The quality array is sized by the base count, not by the PCON count. For example,
            // with 5 bases and 3 quality values, positions 3 and 4 become 0.
            byte tmp[] = new byte[traceData.bases];
            if (qualityValues != null) {
                for (int i = 0; i < traceData.bases; i++) {
                    if (i < qualityValues.length) {
                        tmp[i] = (byte) qualityValues[i];
                    } else {
                        tmp[i] = 0;
                    }
                }
                qualityScores.setConfidence(tmp);
                qualityScores.checkConfidence();
            }

            // Each sample is converted from the stored order to ACGT, and then the order is
            // recorded, so later readers see ACGT data labelled as such.
            for (int i = 0; i < traceData.samples; i++) {
                this.traceData.convertToDnaOrder(i, "ACGT");
            }

            this.traceData.setDnaOrder("ACGT");
            // The summary is taken after the conversion, so it describes the final state of the
            // trace.
            this.traceData.toString = this.toString();
            return new ClcPair(traceData, qualityScores);

        } finally {
            // Runs on both success and failure, closing the stream whenever it was opened.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
