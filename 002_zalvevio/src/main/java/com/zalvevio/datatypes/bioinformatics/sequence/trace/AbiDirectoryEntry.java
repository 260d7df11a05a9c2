/*
 * Holds one 28-byte directory record of an ABI trace file. The constructor parses it once from a
 * byte array, and after that it is only read through getters. AbiTraceReader builds one entry per
 * record, then uses the type tests and getDataAddress to decide how and where to read that
 * record's payload.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;

import java.io.Serializable;

final class AbiDirectoryEntry implements Serializable {

    private static final long serialVersionUID = 3701047414501978438L;
    private String name;
    private int tagNumber;
    private int dataType;
    private int elementSize;
    private int numElements;
    private int recordLength;
    private int dataOffset;
    private boolean inlineData;
    /**
     * Start of the file header within the byte array, which AbiTraceReader passes as 0 or 128;
     * getDataAddress adds it to the relative dataOffset.
     */
    private int baseOffset;
    private int entryOffset;

    public boolean isPString() {
        // Only data type 18 counts as a length-prefixed string, and readString then takes the
        // first byte at the data address as the length.
        if (dataType == 18) {
            return true;
        }

        return false;
    }

    public boolean isCharType() {
        if (dataType == 2) {
            return true;
        }

        return false;
    }

    public boolean isCharValue() {
        if (dataType == 2) {
            return true;
        }

        return false;
    }

    public boolean isByteType() {
        if (dataType == 1) {
            return true;
        }

        return false;
    }

    public boolean isShortType() {
        if (dataType == 4) {
            return true;
        }

        return false;
    }

    public int getDataType() {
        return dataType;
    }

    public int getEntryOffset() {
        return entryOffset;
    }

    public int getElementSize() {
        return elementSize;
    }

    public int getTagNumber() {
        return tagNumber;
    }

    public int getRecordLength() {
        return recordLength;
    }

    /**
     * dataOffset is relative to the header start, so a record with dataOffset 1000 in a file with
     * a 128-byte prefix resolves to array index 1128.
     */
    public int getDataAddress() {
        return dataOffset + baseOffset;
    }

    public int getNumElements() {
        return numElements;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        String s = "";
        s += "name = " + name + "\n";
        s += "tagNumber = " + tagNumber + "\n";
        s += "data_type = " + dataType + "\n";
        s += "elementSize = " + elementSize + "\n";
        s += "numElements = " + numElements + "\n";
        s += "recordLength = " + recordLength + "\n";
        s += "dataOffset = " + dataOffset + "\n";
        return s;
    }

    /**
     * Reads one record at fixed positions: name at 0–3, tag at 4, type at 8, element size at 10,
     * count at 12, record length at 16 and data offset at 20; bytes 24–27 are not read. Nothing is
     * bounds-checked here, so the caller must first check the whole directory range.
     */
    AbiDirectoryEntry(final byte[] data, final int offset, final int baseOffset) {

        byte[] nameBytes = new byte[4];
        entryOffset = offset;
        this.baseOffset = baseOffset;

        nameBytes[0] = data[offset];
        nameBytes[1] = data[offset + 1];
        nameBytes[2] = data[offset + 2];
        nameBytes[3] = data[offset + 3];

        // The four bytes are decoded with the platform default charset, and the reader compares
        // the result against four-character names.
        name = new String(nameBytes);
        tagNumber = TraceDataReaderTools.bytesToInt32Hi(data, offset + 4);
        dataType = TraceDataReaderTools.bytesToInt16Hi(data, offset + 8);
        elementSize = TraceDataReaderTools.bytesToInt16Hi(data, offset + 10);
        numElements = TraceDataReaderTools.bytesToInt32Hi(data, offset + 12);
        recordLength = TraceDataReaderTools.bytesToInt32Hi(data, offset + 16);
        dataOffset = TraceDataReaderTools.bytesToInt32Hi(data, offset + 20);

        // A record length of at most 4 means the value sits in the record itself, starting at the
        // dataOffset field, which is where readString reads it from.
        if (recordLength > 4) {
            inlineData = false;
        } else {
            inlineData = true;
        }
    }
}
