/*
 * Loads a whole ABI trace file into memory and turns it into trace samples, base calls, peak
 * positions and per-base confidence. readFile finds the header at byte 0 or 128 and builds an
 * AbiRecord for each directory entry. It then scans the entries by name and type, decoding strings
 * and integer arrays once checkRange or checkRecord confirms the bytes lie inside the buffer.
 * Results go into the TraceDataImpl and QualityScores created at the start of each readFile call,
 * plus machine, model and sample fields on the reader. The channels are then reordered to ACGT and
 * the pair is returned; toString and the getters reflect the most recent readFile.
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
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AbiTraceReader.class.getSimpleName());

    // Fields
    private static final int RECORDSIZE = 28;
    /**
     * Target channel order passed to convertToDnaOrder and setDnaOrder at the end of readFile, and
     * printed by toString.
     */
    private static final String DNAORDER = "ACGT"; // The order we convert the data to in memory
    private String machineName, machineModel, version2, sampleName;
    /**
     * Both arrays stay null when the file has no matching PCON or S/N% entry; readFile copies
     * confidencelocal only when it is non-null, and toString skips scalingFactors when null.
     */
    private int[] confidencelocal, scalingFactors;
    private final File file;

    // Real fields
    private TraceDataImpl traceData;
    private QualityScores qualityData;

    AbiTraceReader(File file) {
        this.file = file;
    }

    AbiTraceReader(String filename) {
        this(new File(filename));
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

    /* toString Method used to display the sequence data */
    public String toString() {
        // readFile sets traceData and qualityData together at its start, so once traceData exists
        // qualityData is non-null as well.
        if (traceData == null)
            return "AbiTrace[nothing read]";
        int trimStart = 0;
        int trimEnd = 0;
        // Trim bounds stay 0 when no confidence was stored, which is the case when the file had no
        // PCON entry.
        if (qualityData.getConfidence() != null) {
            ClcPair p = TrimQualityTools.trim(qualityData.getConfidence(), qualityData.isReverse());
            trimStart = p.firstInt;
            trimEnd = p.secondInt;
        }

        // The scaling factors line indexes 0 to 3 directly, so an S/N% entry is expected to hold
        // at least four values.
        return "AbiTrace[\n"
                + "  trim start = " + trimStart + "\n"
                + "  trim end = " + trimEnd + "\n"
                + "  software version = " + traceData.version + "\n"
                + "  software version2 = " + version2 + "\n"
                + "  samples = " + traceData.samples + "\n"
                + "  comments = " + traceData.comments + "\n"
                + "  sequence = " + traceData.sequence + "\n"
                + "  machine name = " + machineName + "\n"
                + "  machine model = " + machineModel + "\n"
                + "  sample name = " + sampleName + "\n"
                + "  nr of bases = " + traceData.bases + "\n"
                + "  stored dna order = " + traceData.dnaOrder + "\n"
                + "  data converted to dna order = " + DNAORDER + "\n"
                + (scalingFactors == null?"":
                  "  scaling factors = (" + scalingFactors[0] + "," + scalingFactors[1] + "," + scalingFactors[2]
                        + "," + scalingFactors[3] + ") in ACGT order\n")
                + "]";
    }

    /*
     ** Convert data_marked by the record as an ABI Integer Array into an int[] array and return it.
     */
    private int[] getABIIntArray(byte[] buffer, AbiRecord record) {
        // The element width selects the decoder: 4 reads 32-bit values, 2 reads 16-bit values, and
        // any other width reads one unsigned byte at offset+i*width. Example: with width 2 and
        // offset 1128, element 3 is read at 1134. Callers run checkRecord first so the whole span
        // lies in the buffer.
        int[] list = new int[record.getNumElements()];
        int indexSize;
        int offset;
        indexSize = record.getElementSize();
        offset = record.getOffset();

        for (int i = 0; i < record.getNumElements(); i++) {
            if (indexSize == 4){
                list[i] = TraceDataReaderTools.bytesToInt32Hi(buffer,offset+i*indexSize);
            }
            else if (indexSize == 2) {
                list[i] = TraceDataReaderTools.bytesToInt16Hi(buffer,offset+i*indexSize);
            }
            else {
                list[i] = TraceDataReaderTools.b2i(buffer[offset+i*indexSize]);
            }
        } // for i

        return list;
    } // getABIIntArray

    /*
     ** Convert data_marked by the record as an ABI String and return an String.
     */
    private String getABIString(byte[] buffer, AbiRecord record) {
        byte[] stringbuf;
        int index;
        int len;
        int start;
        /*
         ** Deal with data_marked strings less than 5 ?
         */
        if (record.getRecSize() <= 4){
            // Data of four bytes or fewer sits inside the entry itself, in the four bytes that
            // were read as dataOffset, at ownOffset+20; the string is recordLength bytes long from
            // there.
            len = record.getRecSize();
            stringbuf = new byte[len];

            index = record.getOwnOffset();

            for (int i = 0; i < len; i++)
                stringbuf[i] = buffer[index + 20 + i];

            return new String(stringbuf);
        }

        // Longer data lives at the absolute offset. ASCII entries take numElements bytes from
        // there, while other types start with a length byte that the text follows. Example: a
        // first byte of 5 yields the bytes at index+1 to index+5.
        index = record.getOffset();
        /*
         ** Pickup data_marked as standard java ASCII
         */
        if (record.isAsciiType()) { // ASCII
            start = 0;
            len = record.getNumElements();
        }
        else { // STRING
            len = TraceDataReaderTools.b2i(buffer[index]); // Remap into 0-255
            start = 1;
        }

        stringbuf = new byte[len];
        for (int i = 0; i < len; i++) {
            stringbuf[i] = buffer[index+i+start];
        }

        return new String(stringbuf);
    } // getABIString

    /*
     ** Make sure that the given region lies inside the buffer.
     */
    private static void checkRange(byte[] buffer, long offset, long length) throws IOException {
        // The sum is computed in long so offset + length cannot wrap past the check; a zero-length
        // range ending exactly at the buffer end passes.
        if (offset < 0 || length < 0 || offset + length > buffer.length) {
            throw new IOException("Invalid ABI data range at offset " + offset + " with length " + length);
        }
    }

    /*
     ** Make sure that the data marked by the record lies inside the buffer.
     */
    private static void checkRecord(byte[] buffer, AbiRecord record) throws IOException {
        // Mirrors the two paths of getABIString: inline data is checked at ownOffset+20, and
        // anything longer at getOffset.
        if (record.getRecSize() <= 4) {
            checkRange(buffer, (long) record.getOwnOffset() + 20, record.getRecSize());
            return;
        }
        if (record.getElementSize() < 0) {
            throw new IOException("Invalid ABI element size " + record.getElementSize());
        }
        // An element size of 0 is treated as 1, so numElements bytes are still required, and the
        // product is long to avoid overflow. Example: 10 elements of size 4 at 1128 need index
        // 1167 to exist.
        checkRange(buffer, record.getOffset(), (long) record.getNumElements() * Math.max(record.getElementSize(), 1));
        // For non-ASCII types the first byte is also read as a length prefix and that many
        // following bytes are checked, matching how getABIString reads STRING data; integer arrays
        // pass through this check too.
        if (!record.isAsciiType()) {
            checkRange(buffer, record.getOffset(), 1);
            checkRange(buffer, (long) record.getOffset() + 1, TraceDataReaderTools.b2i(buffer[record.getOffset()]));
        }
    }

    ClcPair readFile()
            throws FileNotFoundException, IOException {
        // Fresh result objects are made on every call, but the reader's own name, model, version
        // and array fields are not cleared and keep values from an earlier call unless
        // overwritten.
        this.traceData = new TraceDataImpl(2);
        this.qualityData = new QualityScores();
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            int filesize = 0;
            byte[] buffer;
            int offsetFirst;
            ArrayList<AbiRecord> records;
            int nrRec;
            int addindex = 0;
            boolean initSamples = true;
            boolean noPeaksYet = true;
            int startOfs = -1; // the position where the ABI header is found

            // The whole file is held in one array whose length is narrowed to int; every later
            // index is checked against this buffer.
            filesize = (int) file.length();
            buffer = new byte[filesize];
            String name = file.getAbsolutePath();

            input.read(buffer);

            // is there an ABI header at position 0 or 128?
            if (buffer.length >= 30
                    && ((buffer[0] == 'A' && buffer[1] == 'B' && buffer[2] == 'I') || buffer[3] == 'F')) {
                // The length minimums leave room for the four-byte fields read at offsets 18 and
                // 26 from the header start, which end at 29; at 128 the same bound becomes 158.
                // Either the three letters or an 'F' at the fourth byte alone accepts a position.
                startOfs = 0;
            }
            else if (buffer.length >= 158
                    && ((buffer[128] == 'A' && buffer[129] == 'B' && buffer[130] == 'I') || buffer[131] == 'F')) {
                startOfs = 128;
            } else {
                throw new IOException("Invalid ABI format in readFile("+name+")");
            }

            nrRec = TraceDataReaderTools.bytesToInt32Hi(buffer,18+ startOfs); // DECLENTRIES is always at offset 18
            // Negative counts fail with IOException; counts above one million return null after a
            // warning, and the finally block still closes the stream.
            if (nrRec < 0) {
                throw new IOException("Invalid ABI record count in readFile("+name+")");
            }
            if (nrRec > 1_000_000) {
                LOGGER.warn("AbiTraceReader suggests that file "+file.getAbsolutePath()+" contains "+nrRec+" records, which seems unlikely. File is ignored.");
                return null;
            }
            // The directory position is relative to the header start, like every data offset.
            offsetFirst = TraceDataReaderTools.bytesToInt32Hi(buffer,26+ startOfs); // from DataRecord8 start
            records = new ArrayList<>(nrRec);

            /*
             ** Create and store records
             */
            for (int i = 0; i < nrRec; i++) {
                // Entries are RECORDSIZE bytes apart but only their first 24 bytes are read, so
                // just those are checked. Example: with the header at 128 and the directory at
                // 500, entry 2 starts at 128+500+56 = 684.
                checkRange(buffer, (long) startOfs + offsetFirst + addindex, 24);
                records.add(new AbiRecord(buffer,startOfs + offsetFirst + addindex,startOfs));
                addindex += RECORDSIZE;
            } // for i

            /*
             ** Process records
             ** Depending on what type of records the file contain
             ** different information will be available
             */
            for (AbiRecord record : records) {
                // Entries are matched by four-byte name and type, some also by tag number 1; when
                // several entries match, the later one overwrites the earlier value. Each is
                // range-checked before decoding, so one bad entry aborts the whole read with
                // IOException.
                if (record.getName().equals("MCHN") && record.isStringType()) {
                    checkRecord(buffer, record);
                    machineName = getABIString(buffer,record);
                }
                if (record.getName().equals("MODL") && record.isAsciiType()) {
                    checkRecord(buffer, record);
                    machineModel = getABIString(buffer,record);
                }
                if (record.getName().equals("FWO_") && record.isAsciiType()) {
                    checkRecord(buffer, record);
                    traceData.dnaOrder = getABIString(buffer,record);
                    // The order string is kept both in the field, which toString prints as the
                    // stored order, and through setDnaOrder.
                    traceData.setDnaOrder(traceData.dnaOrder);
                }
                if (record.getName().equals("SMPL") && record.isStringType()) {
                    checkRecord(buffer, record);
                    sampleName = getABIString(buffer,record);
                }
                if (record.getName().equals("PBAS") && record.isAsciiType() && record.getTagNumber() == 1) {
                    checkRecord(buffer, record);
                    traceData.sequence = new StringBuffer(getABIString(buffer,record));
                    // bases follows the decoded string length rather than the entry's element
                    // count, and it sizes the confidence array below.
                    traceData.bases = traceData.sequence.length();
                }
                if (record.getName().equals("PLOC") && record.isIntType() && record.getTagNumber() == 1) {
                    checkRecord(buffer, record);
                    traceData.peaks = getABIIntArray(buffer,record);
                }
                if (record.getName().equals("PCON") && record.isByteType() && record.getTagNumber() == 1) {
                    checkRecord(buffer, record);
                    confidencelocal = getABIIntArray(buffer, record);
                }
                if (record.getName().equals("S/N%") && record.isIntType() && record.getTagNumber() == 1) { // these are the scaling factors for [ACGT]
                    checkRecord(buffer, record);
                    scalingFactors = getABIIntArray(buffer, record);
                }
                if (record.getName().equals("SVER") && record.isStringType()) {
                    checkRecord(buffer, record);
                    // Tag 1 fills the trace's version; any other SVER tag goes to version2, so
                    // when there are several the last one wins.
                    if (record.getTagNumber() == 1) {
                        traceData.version = getABIString(buffer,record);
                    } else {
                        version2 = getABIString(buffer, record);
                    }
                }
                if (record.getName().equals("PEAK") && noPeaksYet) {
                    noPeaksYet = false; // not used anyway
                }
                if (record.getName().equals("DATA")) {
                    // The first DATA entry with tag 9 or higher fixes the sample count and
                    // allocates four channels of that length; later entries are read with this
                    // same count, not their own numElements.
                    if (record.getTagNumber() >= 9 && initSamples) {
                        checkRecord(buffer, record);
                        traceData.samples = record.getNumElements();
                        traceData.data = new short[4][traceData.samples];
                        initSamples = false;
                    }
                    /* Look for peak/sample data */
                    if (record.getTagNumber() >= 9) {
                        int offset = record.getOffset();
                    //...This is the sample data that we store.
                        int val = 0;
                        int elemSize = record.getElementSize();
                        // Only widths 2 and 4 are range-checked and decoded; any other width
                        // leaves every value 0 for that channel.
                        if (elemSize == 2 || elemSize == 4) {
                            checkRange(buffer, offset, (long) traceData.samples * elemSize);
                        }
                        /* Assemble and store data */
                        int color = 0;
                        // Tags 9 to 12 fill channels 0 to 3 in the stored order; convertToDnaOrder
                        // reorders them after the scan.
                        switch (record.getTagNumber()) {
                            case 9:
                                color = 0;
                                break;
                            case 10:
                                color = 1;
                                break;
                            case 11:
                                color = 2;
                                break;
                            case 12:
                                color = 3;
                                break;
                        } // switch

                        /*
                         ** First 'strip' of data is from 'A', column 2 as per
                         ** ABI convention.
                         ** In BB code, 'A' is column 2 of data, 'C' is 3,
                         ** 'G' is 4, and 'T' is 5
                         */
                        for (int i = 0; i < traceData.samples; i++) {
                            val = 0;
                            if (elemSize == 2){ // Get the data_marked according to integer size
                                val = TraceDataReaderTools.bytesToInt16Hi(buffer,offset + i*elemSize);
                            }
                            else if (elemSize == 4){
                                val = TraceDataReaderTools.bytesToInt32Hi(buffer,offset + i*elemSize);
                            }
                            // minSample and maxSample gather the range across all four channels,
                            // starting from whatever TraceDataImpl holds initially.
                            if (val < traceData.minSample) // for calculation of min sample and max sample
                                traceData.minSample = val;
                            if (val > traceData.maxSample)
                                traceData.maxSample = val;
                            traceData.setValue(i,color,val);
                        } // for
                    }
                }
            } // for records
            // The array is sized by the base count whatever PCON holds: missing values become 0,
            // extra ones are dropped, and each is narrowed to a byte, so 200 is stored as -56.
            // Without PCON the array is unused and no confidence is set.
            byte[] tmpconfidence = new byte[traceData.bases];
            int c;
            if (confidencelocal != null) {
                for (int i=0;i<traceData.bases;i++) {
                    if (i >= confidencelocal.length)
                        c = 0;
                    else
                        c = confidencelocal[i];
                    tmpconfidence[i] = (byte)c;
                } // for i
            qualityData.setConfidence(tmpconfidence);
            qualityData.checkConfidence();
            } // if
            // Convert
            for(int i = 0; i < traceData.samples; i++){
                // Each sample index is converted from the stored order to ACGT, and only after
                // that is the order recorded as ACGT; if no DATA entry was found, samples stays at
                // its initial value and this loop runs that many times.
                traceData.convertToDnaOrder(i, DNAORDER);
            } // for i
            traceData.setDnaOrder(DNAORDER);
            // The summary string is taken after conversion, so it reflects the final values.
            traceData.toString = toString();

            // The pair holds the trace first and the quality scores second; callers must also
            // handle the null returned by the record-count guard.
            return new ClcPair(traceData, qualityData);
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }
}
