package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.text.NumberFormat;
import java.util.Arrays;

/**
 * Trims based on ambiguous nucleotides: keeps the longest stretch of the read
 * containing at most the allowed number of ambiguous nucleotides, then removes
 * leading and trailing most-ambiguous symbols from that stretch.
 */
public class AmbiguityTrimmer implements TrimMethod {

    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();
    private static final byte MOST_AMBIGUOUS_SYMBOL = DNA_ALPHABET.getMostAmbiguousSymbolIndex();
    private static final byte ALPHABET_SIZE = DNA_ALPHABET.size();

    /**
     * A ring of the last maxAmbiguous + 1 ambiguous positions, with -1 meaning none yet. It is
     * shared state, so one instance must not trim several sequences at once.
     */
    private final int[] lastAmbiguousPositions;
    private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

    public static final String SHORT_DESCRIPTION = "Ambiguity trim";

    /**
     * Constructs a trimmer allowing at most {@code maxAmbiguous}
     * ambiguous symbols.
     *
     * @param maxAmbiguous max allowed ambiguous symbols
     */
    public AmbiguityTrimmer(int maxAmbiguous) {
        this.lastAmbiguousPositions = new int[maxAmbiguous + 1];
    }

    /**
     * Every AmbiguityTrimmer is equal to every other, whatever maxAmbiguous is.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AmbiguityTrimmer;
    }

    @Override
    public TrimResult2 trim(BasicSequence sequence, ReadPairType readPairType, DoubleInt trimRange) {

        int leftTrim = 0;
        int rightTrim = Integer.MAX_VALUE;  // the interval we want to keep, rightTrim points to first symbol NOT kept
        Arrays.fill(this.lastAmbiguousPositions, -1);
        int positionIndex = 0;
        int lengthLongestNoAmbiguous = 0;
        byte[] symbols = sequence.getSymbols();
        DNA_ALPHABET.resolveSynonyms(symbols);
        int length = sequence.getLength();
        // i == length acts as an ambiguous symbol at the end, so the last stretch is measured too.
        // The slot at positionIndex holds the oldest tracked position, so the window after it
        // holds at most maxAmbiguous ambiguous symbols. Example with maxAmbiguous 1 and ACNGTNA,
        // with N at 2 and 5. At i = 5 the oldest slot is -1, giving [0, 5) = ACNGT with one N. The
        // end at i = 7 gives [3, 7), which is shorter.
        for (int i = 0; i <= length; i++) {
            // After resolveSynonyms, any index at or above the alphabet size counts as ambiguous.
            if (i == length || symbols[i] >= ALPHABET_SIZE) {
                // we found an ambiguous symbol or the end of the sequence
                int noAmbiguousLength = i - this.lastAmbiguousPositions[positionIndex];
                if (noAmbiguousLength > lengthLongestNoAmbiguous) {
                    leftTrim = this.lastAmbiguousPositions[positionIndex] + 1;  // one past the oldest tracked ambiguous symbol
                    rightTrim = i;
                    lengthLongestNoAmbiguous = noAmbiguousLength;
                }
                this.lastAmbiguousPositions[positionIndex] = i;
                positionIndex++;
                if (positionIndex == this.lastAmbiguousPositions.length) {
                    positionIndex = 0;
                }
            }
        }
        // Strip leading most-ambiguous symbols
        for (int i = leftTrim; i < length && i <= rightTrim && symbols[i] == MOST_AMBIGUOUS_SYMBOL; i++) {
            leftTrim++;
        }
        // rightTrim is exclusive; strip trailing most-ambiguous symbols
        for (int i = rightTrim - 1; i < length && i >= leftTrim && symbols[i] == MOST_AMBIGUOUS_SYMBOL; i--) {
            rightTrim--;
        }
        // rightTrim is always set by the i == length step, since that stretch measures at least
        // length + 1 > 0. It never stays at Integer.MAX_VALUE, even for an empty sequence.
        return TrimResultHelper.trimResult(trimRange, leftTrim, rightTrim, length);
    }

    @Override
    public String getDescription() {
        int ambigous = this.lastAmbiguousPositions.length - 1;
        StringBuilder sb = new StringBuilder();
        sb.append("Removal of ambiguous nucleotides: ");
        if (ambigous == 0) {
            sb.append("No ambiguous nucleotides allowed.");
        } else {
            sb.append("maximal ");
            sb.append(StringTools.getCountString(ambigous, "nucleotide", numberFormat));
            sb.append(" allowed.");
        }
        return sb.toString();
    }

    @Override
    public String getName() {
        // Do not change this. Trim statistics depend on this name.
        return SHORT_DESCRIPTION;
    }

}
