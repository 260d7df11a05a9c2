package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;

/**
 * Recognizes a pattern and cuts the two strands at given offsets from the start of the
 * pattern.
 *
 * @see SimpleCutter
 */
public interface Cutter {

    /**
     * @return the pattern recognized.
     */
    AlphabetPattern pattern();

    /**
     * @return the offset of the cut on the strand of the pattern, or on the other strand.
     */
    int cutOffset(boolean onPatternStrand);

    int minCutOffset();

    int maxCutOffset();

    /**
     * @return true if the pattern and the cuts are the same on both strands.
     */
    boolean isPalindromic();

    /**
     * @return true if both strands are cut at the same place, leaving no overhang.
     */
    boolean isBlunt();

}
