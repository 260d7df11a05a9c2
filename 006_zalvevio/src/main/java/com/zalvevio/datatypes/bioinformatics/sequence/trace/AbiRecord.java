/*
 * Decodes one fixed-layout directory entry of an ABI trace buffer. The constructor copies a
 * four-byte name, then reads the tag number, data type, element size, element count, record length
 * and data offset at offsets 0 through 20 from the given index. The getters and type tests expose
 * those values. The reader builds one entry per directory slot and uses getOffset, getRecSize and
 * getOwnOffset to find the entry's data, which sits either inside the entry itself or elsewhere in
 * the same buffer.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;

import java.io.Serializable;

/*
 ** This class is used to store and access information
 ** contained in an ABI file.
 */
final class AbiRecord implements Serializable {
    private static final long serialVersionUID = 3701047414501978438L;
    // Fields
    private String name;
    /**
     * Raw header values as stored; none is checked here, so negative or oversized counts and
     * offsets reach callers unchanged.
     */
    private int tagNumber, data_type, elementSize;
    private int numElements, recordLength, dataOffset, unknown;
    private boolean dataPresent;
    /**
     * ownOffset is where the entry itself starts in the buffer; baseIndex is the header start that
     * getOffset adds to dataOffset, so data offsets stay relative to that header.
     */
    private int baseIndex, ownOffset;
    // Constants for data_types
    static final int STRINGTYPE = 18;
    static final int INTTYPE = 4;
    static final int FLOATTYPE = 7;
    static final int ASCIITYPE = 2;
    static final int SHORTTYPE = 1;
    static final int BYTETYPE = 2;

    /* Check if data_type is STRING */
    public boolean isStringType() {
        if (data_type == STRINGTYPE)
            return true;

        return false;
    }

    /* Check if data_type is BYTE */
    public boolean isByteType() {
        if (data_type == BYTETYPE)
            return true;

        return false;
    }

    /* Check if data_type is ASCII */
    public boolean isAsciiType() {
        if (data_type == ASCIITYPE)
            return true;

        return false;
    }

    /* Check if data_type is SHORT */
    public boolean isShortType() {
        if (data_type == SHORTTYPE)
            return true;

        return false;
    }

    /* Check if data_type is INT */
    public boolean isIntType() {
        if (data_type == INTTYPE)
            return true;

        return false;
    }

    public int getType() {
        return data_type;
    }

    public int getOwnOffset() {
        return ownOffset;
    }

    public int getElementSize() {
        return elementSize;
    }

    public int getTagNumber() {
        return tagNumber;
    }

    public int getRecSize() {
        return recordLength;
    }

    public int getOffset() {
        // Example: a dataOffset of 1000 with the header found at 128 gives 1128, an absolute index
        // into the buffer passed to the constructor.
        return dataOffset + baseIndex; // Should be the sum of dataOffset and fileOffSet
    }

    public int getNumElements() {
        return numElements;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        String res = "";

        res += "name = " + name + "\n";
        res += "tagNumber = " + tagNumber + "\n";
        res += "data_type = " + data_type + "\n";
        res += "elementSize = " + elementSize + "\n";
        res += "numElements = " + numElements + "\n";
        res += "recordLength = " + recordLength + "\n";
        res += "dataOffset = " + dataOffset + "\n";

        return res;
    }

    /*
     ** Constructor
     */
    AbiRecord(byte[] buffer, int index, int baseIndex) {
        // The caller must make sure 24 bytes exist from index; the last byte read is index+23, the
        // end of the dataOffset field.
        byte[] stringbuf = new byte[4];

        ownOffset = index; // Offset of the record in the first buffer
        this.baseIndex = baseIndex;
        stringbuf[0] = buffer[index+0];
        stringbuf[1] = buffer[index+1];
        stringbuf[2] = buffer[index+2];
        stringbuf[3] = buffer[index+3];
        // The four name bytes are decoded with the platform default charset.
        name = new String(stringbuf);
        tagNumber = TraceDataReaderTools.bytesToInt32Hi(buffer,index+4);
        data_type = TraceDataReaderTools.bytesToInt16Hi(buffer,index+8);
        elementSize = TraceDataReaderTools.bytesToInt16Hi(buffer,index+10);
        numElements = TraceDataReaderTools.bytesToInt32Hi(buffer,index+12);
        recordLength = TraceDataReaderTools.bytesToInt32Hi(buffer,index+16);
        dataOffset = TraceDataReaderTools.bytesToInt32Hi(buffer,index+20);

        if (recordLength > 4)
            dataPresent = false;
        else
            dataPresent = true;
    } // Constructor
} // AbiRecord class
