package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

/**
 * Wrapper for Character arrays
 *
 */
public class SimpleCharArrayWrapper implements CharArrayWrapper {

    /** The underlying data array */
    private char[] data;

    /**
     * Constructor
     *
     * @param data The underlying char array
     */
    public SimpleCharArrayWrapper(char[] data) {
        // The array is kept by reference. Later writes to it show through this wrapper, and
        // identity checks compare against this exact array.
        this.data = data;
    }

    /**
     * Get the length of the array
     *
     * @return The length
     */
    @Override
    public int getLength() {
        return data.length;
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
        return data[position];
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
        // Copying an array onto itself at the same offset would change nothing, so the arraycopy
        // is skipped.
        if (dstArray == data && dstStartPos == srcStartPos) {
            return;
        }
        System.arraycopy(data, srcStartPos, dstArray, dstStartPos, length);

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
        // Identity is by reference. The same backing array counts as fully identical, and any
        // other array as not identical at all, whatever it contains.
        if (original == data) {
            return data.length;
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
        if (original == data) {
            return data.length;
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
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Each char is printed as its numeric value, e.g. {3,256,0}.
            sb.append((int) data[i]);
        }
        return "{" + sb + "}";
    }
}
