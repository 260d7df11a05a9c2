/*
 * Trims runs of chosen bases from the read start, the read end or both. For each base in
 * symbolsToTrim, getBiggestTrimIndex slides a 10-symbol window inward from the chosen end and
 * reports how far every full window holds at least 9 of that base. The largest length found for
 * each side goes to TrimUtils.merge as the kept range.
 */
package com.zalvevio.genomics.base.algo.trim.trimmers;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.genomics.base.algo.trim.ReadInPair;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.IntFunction;

public class TrimOnPoly implements TrimOnX {

    static final int MIN_HOMO_IN_WINDOW = 9;
    static final int WINDOW_LENGTH = 10;
    private final boolean trimFromEnd;
    private final boolean trimFromStart;
    private final byte[] symbolsToTrim;
    public static final String DESCRIPTION = "Homopolymer trimming";

    /**
     * trimFromEnd comes before trimFromStart; the symbol array is cloned, so later changes made by
     * the caller do not affect trimming.
     */
    public TrimOnPoly(boolean trimFromEnd, boolean trimFromStart, byte[] symbolsToTrim) {
        this.trimFromEnd = trimFromEnd;
        this.trimFromStart = trimFromStart;
        this.symbolsToTrim = symbolsToTrim.clone();
    }

    /**
     * All instances are equal regardless of their settings; the hash depends only on the class.
     */
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrimOnPoly;
    }

    @Override
    public TrimOnX.Trimmed doTrim(BasicSequence sequence, ReadInPair pairAffiliation, DoubleInt bounds) {

        byte[] symbols = sequence.getSymbols();
        int biggestTrimStart = 0;
        int biggestTrimEnd = 0;
        for (byte nucleotide : symbolsToTrim) {
            if (trimFromEnd) {
                // The indexer maps step i to symbols.length - 1 - i, so the same scan runs
                // backwards from the read end.
                biggestTrimEnd = Math.max(biggestTrimEnd, getBiggestTrimIndex(symbols, nucleotide, i -> symbols.length - 1 - i));
            }
            if (trimFromStart) {
                biggestTrimStart = Math.max(biggestTrimStart, getBiggestTrimIndex(symbols, nucleotide, i -> i));
            }
        }
        // If the start and end trims overlap, merge empties the range and returns
        // COMPLETELY_TRIMMED.
        int startUntrimmed = biggestTrimStart;
        int endUntrimmed = symbols.length - biggestTrimEnd;
        return TrimUtils.merge(bounds, startUntrimmed, endUntrimmed, sequence.getLength());
    }

    /**
     * Bytes are compared directly, without resolving synonyms, and nothing is recorded until the
     * window is full (i >= 9), so reads shorter than 10 give 0. Scanning for A over AAAAAAAAAACG:
     * at i=9, ten As give 10; at i=10, the C leaves nine As and the length stays 10; at i=11, only
     * eight remain, so 10 is returned.
     */
    private int getBiggestTrimIndex(byte[] symbols, byte nucleotide, IntFunction<Integer> indexer) {
        Deque<Byte> window = new ArrayDeque<>(WINDOW_LENGTH);
        int homoCount = 0;
        int biggestTrimI = 0;
        for (int i = 0; i < symbols.length; i++) {
            byte symbol = symbols[indexer.apply(i)];
            if (i >= WINDOW_LENGTH) {
                byte oldestSymbol = window.removeFirst();
                if (oldestSymbol == nucleotide) {
                    homoCount--;
                }
            }
            window.add(symbol);
            boolean newestSymbolIsHomo = symbol == nucleotide;
            if (newestSymbolIsHomo) {
                homoCount++;
            }
            if (i >= MIN_HOMO_IN_WINDOW) {
                if (homoCount < MIN_HOMO_IN_WINDOW) {
                    return biggestTrimI;
                } else {
                    if (newestSymbolIsHomo) {
                        biggestTrimI = i + 1;
                    } else {
                        biggestTrimI = i;
                    }
                }
            }
        }
        return biggestTrimI;
    }

    @Override
    public String getDescription() {
        return String.format("Removal of homopolymer %s sequences, at read %s when %d nucleotides in a window of length %d are homopolymer",
                             getHomopolymersDescription(), getDirectionDescription(), TrimOnPoly.MIN_HOMO_IN_WINDOW, TrimOnPoly.WINDOW_LENGTH);
    }

    private String getHomopolymersDescription() {
        return AlphabetTools.convertToString(symbolsToTrim, AlphabetTools.getDnaAlphabet());
    }

    /**
     * An instance that trims neither side yields an empty direction.
     */
    private String getDirectionDescription() {
        if (trimFromEnd && trimFromStart) {
            return "5' and 3'";
        }
        if (trimFromEnd) {
            return "3'";
        }
        if (trimFromStart) {
            return "5'";
        }
        return "";
    }

    @Override
    public String getShortDescription() {
        return DESCRIPTION;
    }

}
