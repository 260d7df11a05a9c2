package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

/**
 * Wrapper exposing a sub range of an array
 *
 */
public class SubCharArrayWrapper implements CharArrayWrapper {

    /** The underlying data array */
    private CharArrayWrapper data;

    /** Begin */
    private int subStart;

    /** End */
    private int subEnd;

    /**
     * Constructor
     *
     * @param data The underlying char array
     * @param startPos Start of the range (inclusive)
     * @param endPos End of the range (exclusive)
     */
    public SubCharArrayWrapper(CharArrayWrapper data, int startPos, int endPos) {
        // View position p maps to startPos + p in the underlying array. endPos is exclusive, so
        // the length is endPos - startPos.
        this.data = data;
        subStart = startPos;
        subEnd = endPos;
    }

    /**
     * Get the length of the array
     *
     * @return The length
     */
    @Override
    public int getLength() {
        return subEnd - subStart;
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
        // Reads are checked against the view, not the underlying array. A position past the view
        // end fails even if the underlying array holds it.
        if (position < 0 || position >= getLength()) {
            throw new IllegalArgumentException("Position outside array " + position + " " + subStart + "-" + subEnd);
        }
        return data.getCharAt(position + subStart);
    }

    /**
     * Copy the content of the array into an actual char array
     *
     * @param dstArray The destination array
     * @param dstStartPos Where to start inserting values in the the destination array
     * @param srcStartPos Where to start reading in this array
     * @param length The number of chars to copy
     */
    @Override
    public void copyContent(char[] dstArray, int dstStartPos, int srcStartPos, int length) {
        // This does no bounds check against the view, so the caller must keep srcStartPos + length
        // within getLength().
        data.copyContent(dstArray, dstStartPos, srcStartPos + subStart, length);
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
        // A shared prefix exists only if the view starts where the underlying array starts, and it
        // can be no longer than the view.
        if (subStart == 0) {
            return Math.min(data.getStartingIdentity(original), getLength());
        } else {
            return 0;
        }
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
        // Likewise, a shared suffix needs the view to end exactly at the underlying end.
        if (subEnd == data.getLength()) {
            return Math.min(data.getEndingIdentity(original), getLength());
        } else {
            return 0;
        }
    }

    /**
     * Returns the array as human readable string (debugging only)
     *
     * @return A human readable representation of the array
     */
    @Override
    public String toString() {
        return "(" + data + ">" + subStart + "," + subEnd + "<)";
    }
}
