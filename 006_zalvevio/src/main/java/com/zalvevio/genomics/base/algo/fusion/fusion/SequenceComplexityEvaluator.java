/*
 * Flags a 50-symbol stretch of a chromosome as low complexity by two tests. The first is a
 * Lempel-Ziv style count of distinct phrases falling below a minimum. The second is a 30-symbol
 * sliding window in which one symbol, or the two most frequent symbols together, exceed fixed
 * limits. Symbols are read through one cached iterator per chromosome. The iterator is created
 * lazily under the object lock and repositioned and read under its own lock, so concurrent callers
 * can share it.
 */
package com.zalvevio.genomics.base.algo.fusion.fusion;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class SequenceComplexityEvaluator {

    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();
    public static final int WINDOW_SIZE = 50;
    private static final int SLIDING_WINDOW_SIZE = 30;
    private static final int MAX_DINUCLEOTIDE_IN_WINDOW = 26;
    private static final int MAX_NUCLEOTIDE_IN_WINDOW = 18;
    private static final int MIN_LEMPEL_ZIV = 20;
    private static final int NUMBEROFNUCTYPES = 5;

    private final SymbolTrack symbols;

    private final Map<String, Chromosome> nameToChr;

    private final Map<String, BulkByteIterator> chromosomeNameToSymbolIterator = new HashMap<String, BulkByteIterator>();

    public SequenceComplexityEvaluator(final SymbolTrack symbols) {
        Genome genome = symbols.getGenome();
        this.nameToChr = new HashMap<String, Chromosome>();
        for (Chromosome chr : genome.getChromosomes()) {
            nameToChr.put(chr.getName(), chr);
        }
        this.symbols = symbols;
    }

    /**
     * Synchronized so that concurrent first calls for one chromosome create and cache a single
     * iterator.
     */
    private synchronized BulkByteIterator getSymbolIterator(final String chromosomeName) {
        BulkByteIterator symbolIterator = chromosomeNameToSymbolIterator.get(chromosomeName);
        if (symbolIterator == null) {
            symbolIterator = symbols.getTracklet(nameToChr.get(chromosomeName)).asSymbolSource().getSymbolIterator();
            chromosomeNameToSymbolIterator.put(chromosomeName, symbolIterator);
        }
        return symbolIterator;
    }

    public boolean isLowComplexity(final String chromosomeName, final int start) {
        Chromosome chromosome = nameToChr.get(chromosomeName);
        int end = start + WINDOW_SIZE;
        // Windows that would reach the chromosome end, or that start before zero, are reported as
        // not low complexity. The name must belong to the track's genome, otherwise chromosome is
        // null and getLength throws.
        if (end < chromosome.getLength() && start >= 0) {
            byte[] symbols = new byte[end - start];
            BulkByteIterator symbolIterator = getSymbolIterator(chromosomeName);
            // moveTo and fill must run together under the iterator's lock, because another thread
            // may move the shared iterator between them.
            synchronized (symbolIterator) {
                symbolIterator.moveTo(start);
                symbolIterator.fill(symbols);
            }
            // The base composition scan runs only when the Lempel-Ziv test passes.
            return checkLempelZiv(symbols) || checkBaseComposition(symbols);
        }
        return false;
    }

    static boolean checkLempelZiv(final byte[] symbols) {
        return calcLempelZiv(symbols) < MIN_LEMPEL_ZIV;
    }

    /**
     * The checks run after every added symbol, including before the window fills. For example, 19
     * equal symbols at the start give maxNucleotide 19 > 18 and return true at once. The deque's
     * capacity allows for its momentary 31 entries before the oldest is removed.
     */
    static boolean checkBaseComposition(final byte[] symbols) {
        Deque<Byte> window = new ArrayDeque<Byte>(SLIDING_WINDOW_SIZE + 1);
        ResidueComposition composition = new ResidueComposition();
        for (byte b : symbols) {
            window.add(b);
            composition.add(b);
            if (window.size() > SLIDING_WINDOW_SIZE) {
                Byte first = window.removeFirst();
                composition.remove(first);
            }
            if (composition.maxDinucleotide() > MAX_DINUCLEOTIDE_IN_WINDOW) {
                return true;
            }
            if (composition.maxNucleotide() > MAX_NUCLEOTIDE_IN_WINDOW) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the input greedily into phrases. Each phrase is extended while its code is already
     * marked, and the first unmarked code is counted. A symbol pair (x,y) is coded as y + 5*(x+1).
     * For example, symbols 0,1,0,1 give phrases 0, 1 and (0,1) with code 6, so the count is 3. A
     * trailing phrase that is still marked, or a code beyond the table, adds nothing.
     */
    private static int calcLempelZiv(final byte[] nucleotides) {
        // size of the lookup table of substrings already seen
        int totalNucStrings = 87380;
        boolean[] hasNucString = new boolean[totalNucStrings];
        int numberOfUniqueNucStrings = 0;
        int i = 0;
        int index;
        int prevNuc = -1;
        while (i < nucleotides.length) {
            index = nucleotides[i];
            prevNuc = index;
            i++;
            while (index < totalNucStrings && hasNucString[index] && i < nucleotides.length) {
                index = nucleotides[i] + NUMBEROFNUCTYPES * (prevNuc + 1);
                prevNuc = index;
                i++;
            }
            if (index < totalNucStrings && !hasNucString[index]) {
                hasNucString[index] = true;
                numberOfUniqueNucStrings++;
            }
        }
        return numberOfUniqueNucStrings;
    }

    /**
     * Per-symbol counts for the current sliding window; symbol codes at or above the alphabet size
     * are ignored.
     */
    private static class ResidueComposition {
        private static final byte DNA_ALPHABET_SIZE = SequenceComplexityEvaluator.DNA_ALPHABET.size();
        private int[] residueCount = new int[DNA_ALPHABET_SIZE];

        private void add(final byte b) {
            if (b < DNA_ALPHABET_SIZE) {
                residueCount[b]++;
            }
        }

        private void remove(final byte b) {
            if (b < DNA_ALPHABET_SIZE) {
                residueCount[b]--;
            }
        }

        /**
         * Tracks the two largest counts in one pass, so equal counts each take a slot. Counts 10,
         * 12, 5, 3 give first 12 and second 10, which sum to 22.
         */
        private int maxDinucleotide() {
            int first = 0;
            int second = 0;
            for (int i = 0; i < DNA_ALPHABET_SIZE; i++) {
                if (residueCount[i] > second) {
                    if (residueCount[i] > first) {
                        second = first;
                        first = residueCount[i];
                    } else {
                        second = residueCount[i];
                    }
                }
            }
            return first + second;
        }

        private int maxNucleotide() {
            int max = 0;
            for (int i = 0; i < DNA_ALPHABET_SIZE; i++) {
                max = Math.max(residueCount[i], max);
            }
            return max;
        }
    }

}
