package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

/**
 * Wrapper where a single value in the array is different
 *
 */
public class SingleDifferenceCharArrayWrapper implements CharArrayWrapper {

    /** The underlying data array */
    private CharArrayWrapper data;

    /** The different position that maps to a different value */
    private int differencePosition;

    /** The different value at the specified position */
    private char value;

    /**
     * Constructor
     *
     * @param array The underlying char array
     * @param differencePosition The position holding a different value
     * @param value The value at that position
     */
    public SingleDifferenceCharArrayWrapper(CharArrayWrapper array, int differencePosition, char value) {
        data = array;
        this.differencePosition = differencePosition;
        this.value = value;
    }

    /**
     * Get the length of the array
     *
     * @return The length
     */
    @Override
    public int getLength() {
        return data.getLength();
    }

    /**
     * Get the char at the specified position
     *
     * @param position The position to read
     *
     * @return The value at the specified position
     */
    @Override
    public char getCharAt(int position) {
        // Wrappers can be stacked. The outermost one wins for a position because getCharAt checks
        // it first and copyContent writes it last.
        if (position == differencePosition) {
            return value;
        }
        return data.getCharAt(position);
    }

    /**
     * Copy the content of the array into an actual char array
     *
     * @param dstArray The destination array
     * @param dstStartPos Where we need to insert values in the the destination array
     * @param srcStartPos Where to start reading in this array
     * @param length The number of chars to copy
     */
    @Override
    public void copyContent(char[] dstArray, int dstStartPos, int srcStartPos, int length) {
        data.copyContent(dstArray, dstStartPos, srcStartPos, length);
        // The underlying content is copied first. The one position is overwritten afterwards, and
        // only if it falls inside the copied range. Example: srcStartPos 2, length 5,
        // differencePosition 4 and dstStartPos 10 write value to dstArray[12].
        if (srcStartPos <= differencePosition && differencePosition < srcStartPos + length) {
            dstArray[differencePosition + dstStartPos - srcStartPos] = value;
        }
    }

    /**
     * When merging used arrays, this method finds the identical part of the arrays by checking for
     * identical pointers
     *
     * @param original The array to which this should be matched
     *
     * @return The length of the identical start part.
     */
    @Override
    public int getStartingIdentity(char[] original) {
        // The shared prefix ends just before the changed position.
        return Math.min(data.getStartingIdentity(original), differencePosition);
    }

    /**
     * When merging used arrays, this method finds the identical part of the arrays by checking for
     * identical pointers
     *
     * @param original The array to which this should be matched
     *
     * @return The length of the identical end part.
     */
    @Override
    public int getEndingIdentity(char[] original) {
        // The shared suffix starts just after the changed position: length 10 with the change at 7
        // leaves 2.
        return Math.min(data.getEndingIdentity(original), (getLength() - differencePosition - 1));
    }

    /**
     * Returns the array as human readable string (debugging only)
     *
     * @return A human readable representation of the array
     */
    @Override
    public String toString() {
        return "(" + data + "->" + (int) value + "[" + differencePosition + "])";
    }
}
