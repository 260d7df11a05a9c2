package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

/**
 * A read-only view of characters that may be made of parts of other arrays, so that packed
 * alignment data can be joined and changed without copying until the result is needed.
 */
public interface CharArrayWrapper {

    int getLength();

    char getCharAt(int position);

    /**
     * Copies length characters, starting at srcStartPos, into dstArray from dstStartPos.
     */
    void copyContent(char[] dstArray, int dstStartPos, int srcStartPos, int length);

    /**
     * @return how many characters at the start are taken, unchanged and in place, from the given
     *         array (the same array instance).
     */
    int getStartingIdentity(char[] original);

    /**
     * @return how many characters at the end are taken, unchanged and in place, from the given
     *         array.
     */
    int getEndingIdentity(char[] original);
}
