/*
 * Presents two character wrappers as one sequence, the first's characters followed by the
 * second's, by shifting any position past the first's length into the second.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

public class CompoundCharArrayWrapper implements CharArrayWrapper {
    private CharArrayWrapper array1, array2;

    public CompoundCharArrayWrapper(CharArrayWrapper array1,
            CharArrayWrapper array2)
    {
        this.array1 = array1;
        this.array2 = array2;
    }
    
    public int getLength() {
        return array1.getLength() + array2.getLength();
    }

    public char getCharAt(int position) {
        // Example: with lengths 3 and 5, position 1 reads array1 at 1, and position 4 reads array2
        // at 4 - 3 = 1.
        int len1 = array1.getLength();
        if (position < len1)
            return array1.getCharAt(position);
        return array2.getCharAt(position - len1);
    }

    public void copyContent(char[] dstArray, int dstStartPos, int srcStartPos,
            int length)
    {
        // Splits the copy at the boundary. With len1 3, srcStartPos 2 and length 4, one char comes
        // from array1 at 2, then three come from array2 at 0 into dstStartPos + 1. A start at or
        // past len1 skips array1 entirely.
        int copied = 0;
        int len1 = array1.getLength();
        if (srcStartPos < len1) {
            copied = Math.min(length, len1 - srcStartPos);
            array1.copyContent(dstArray, dstStartPos, srcStartPos, copied);
        }
        if (copied < length) {
            array2.copyContent(dstArray, dstStartPos + copied, Math.max(0, srcStartPos - len1), length - copied);
        }
    }

    /**
     * The compound begins with array1 and ends with array2, so each end is delegated to the
     * matching part.
     */
    public int getStartingIdentity(char[] original)
    {
        return array1.getStartingIdentity(original);
    }

    public int getEndingIdentity(char[] original)
    {
        return array2.getEndingIdentity(original);
    }

    @Override
    public String toString() {
        return "(" + array1 + "|" + array2 + ")";
    }
}
