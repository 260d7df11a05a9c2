/*
 * Scores how varied a sequence of 2-bit residue codes is. For each word size, the number of
 * distinct words seen is divided by the most that could be seen. The overall score is the product
 * of these ratios for word sizes 1 up to the smaller of maxWordSize and the sequence length.
 */
package com.zalvevio.api.base.algo.structuralvariation;

public final class SequenceComplexityRatio {

    public static double getComplexityRatio(byte[] residues, int maxWordSize) {
        double r = 1;
        int max = Math.min(maxWordSize, residues.length);
        for (int i = 1; i <= max; i++) {
            r *= getComplexityRatioForWord(residues, i);
        }
        return r;
    }

    /**
     * Word sizes above 7 are treated as 7, and any residue code above 3 makes the result 0. For
     * {0,1,0,1} and size 2, the words 01, 10, 01 give 2 distinct out of 3, about 0.67.
     */
    public static double getComplexityRatioForWord(byte[] residues, int i) {
        if (i > 7) {
            i = 7;
        }
        int dictSize = (int) Math.pow(4, i);
        int hashMask = dictSize - 1;
        boolean[] found = new boolean[dictSize];
        int hashCode = 0;
        int totalFound = 0;
        int wordCount = 0;
        for (int x = 0; x < residues.length; x++) {
            byte symbol = residues[x];
            if (symbol > 3) {
                return 0;
            }
            hashCode <<= 2;
            hashCode &= hashMask;
            hashCode |= symbol;

            if (x >= (i - 1)) {
                if (!found[hashCode]) {
                    found[hashCode] = true;
                    totalFound++;
                }
                wordCount++;
            }
        }
        return ((double) totalFound) / Math.min(dictSize, wordCount);
    }
}
