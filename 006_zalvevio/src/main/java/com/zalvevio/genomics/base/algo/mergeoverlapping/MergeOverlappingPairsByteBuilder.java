/*
 * Builds a byte array of fixed capacity by appending at the back and prepending at the front.
 * Prepending shifts the current content right with System.arraycopy, so each prepend costs the
 * current length. Writing past capacity makes arraycopy or the array store throw an index
 * exception.
 */
package com.zalvevio.genomics.base.algo.mergeoverlapping;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * Fixed-capacity byte array builder that supports both appending
 * and prepending.
 */
public class MergeOverlappingPairsByteBuilder {
    private final byte[] byteArray;
    private int len;

    /**
     * @param maxsize capacity of the builder
     */
    public MergeOverlappingPairsByteBuilder(int maxsize) {
        byteArray = new byte[maxsize];
    }

    /**
     * Returns the internal array itself only when it is exactly full; otherwise it returns a
     * trimmed copy, for example 7 bytes copied out of a capacity of 10.
     */
    public byte[] finish() {
        if (len == byteArray.length) {
            return byteArray;
        }
        byte[] b = new byte[len];
        System.arraycopy(byteArray, 0, b, 0, len);
        return b;
    }

    public void append(byte[] b) {
        System.arraycopy(b, 0, byteArray, len, b.length);
        len += b.length;
    }

    public void append(byte[] b, int start, int end) {
        int l = end - start;
        System.arraycopy(b, start, byteArray, len, l);
        len += l;
    }

    public void append(byte b) {
        byteArray[len++] = b;
    }

    /**
     * Existing bytes move one place right before index 0 is written; the array's capacity must
     * exceed len.
     */
    public void prepend(byte b) {
        System.arraycopy(byteArray, 0, byteArray, 1, len);
        len++;
        byteArray[0] = b;
    }

    /**
     * Copies b[start, end) to the front; the existing content is shifted right by l first so it is
     * not overwritten.
     */
    public void prepend(byte[] b, int start, int end) {
        int l = end - start;
        System.arraycopy(byteArray, 0, byteArray, l, len);
        System.arraycopy(b, start, byteArray, 0, l);
        len += l;
    }

    public void prepend(byte[] b) {
        System.arraycopy(byteArray, 0, byteArray, b.length, len);
        System.arraycopy(b, 0, byteArray, 0, b.length);
        len += b.length;
    }

    public String asBasesString() {
        return AlphabetTools.convertToString(finish(), AlphabetTools.getDnaAlphabet());
    }
}
