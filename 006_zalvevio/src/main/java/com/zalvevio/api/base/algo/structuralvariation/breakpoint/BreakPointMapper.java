/*
 * Indexes breakpoint border sequences by their 7-mers and finds the borders that share the most
 * 7-mers with a signature's unaligned sequence. Each added breakpoint stores its mapped main
 * sequence twice, forward and reverse-complemented, under consecutive indices; convertIndex maps
 * such an index back to breakpoint number and strand. A query counts 7-mer hits for each stored
 * index and returns those above 60 % of the top count. All breakpoints need to be added before the
 * first query, because the count array is sized from the index at that point and only cleared
 * afterwards.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Class often used to map breakpoint borders against each other for overlap.
 * 
 */
public final class BreakPointMapper {

    // Borders are hashed as 7-mers
    private final static int DICT_SIZE = (int) Math.pow(4, 7);
    /**
     * There are 4^7 = 16384 buckets, so the mask keeps exactly the 14 bits of the last seven 2-bit
     * symbols.
     */
    private final static int HASH_MASK = DICT_SIZE - 1;
    private final static int[] EMPTY_ARRAY = new int[0];

    /**
     * Bucket k lists every stored index that contains 7-mer k, once per occurrence, so repeated
     * 7-mers count more than once.
     */
    private final List<IntegerList> hashCounters = new ArrayList<IntegerList>(DICT_SIZE);

    private Counts counts;
    /**
     * The next index to assign: even for a forward sequence, odd for its reverse complement.
     */
    private int index;

    public BreakPointMapper() {
        for (int i = 0; i < DICT_SIZE; i++) {
            hashCounters.add(IntegerCollections.mutableListOf());
        }
        index = 0;
    }

    /**
     * Returns false if failed to add breakpoint
     */
    public boolean addBreakPoint(final SignatureUnalignedEnd breakPoint) {
        byte[] symbols = breakPoint.getMappedMainSequence();

        // Ambiguous codes above 3 do not fit the 2-bit encoding, so sequences containing them are
        // rejected.
        if (symbols == null || symbols.length < 7 || containsAmbgiuous(symbols)) {
            return false;
        }
        // Add forward
        addSymbols(symbols);

        // Add reversed
        AlphabetTools.reverseComplement(symbols, AlphabetTools.getDnaAlphabet());
        addSymbols(symbols);

        return true;
    }

    private void addSymbols(byte[] symbols) {
        int hashCode = 0;
        int n = symbols.length;
        for (int i = 0; i < n; i++) {
            byte symbol = symbols[i];
            hashCode = (hashCode << 2) & HASH_MASK;
            hashCode |= symbol;
            // Entries are recorded only once the window holds seven symbols, so a 7-symbol
            // sequence gives exactly one entry.
            if (i >= 7 - 1)
                hashCounters.get(hashCode).add(index);
        }
        index++;
    }

    public int[] getBestHits(final SignatureUnalignedEnd signature) {
        byte[] symbols = signature.getUnaligned();

        if(symbols == null || symbols.length < 7 || containsAmbgiuous(symbols)) {
            return EMPTY_ARRAY;
        }
        
        if (counts == null)
            counts = new Counts(index);
        else
            counts.clear();

        int hashCode = 0;
        int n = symbols.length;
        for (int i = 0; i < n; i++) {
            byte symbol = symbols[i];
            hashCode = (hashCode << 2) & HASH_MASK;
            hashCode |= symbol;
            if (i >= 7 - 1) {
                IntegerList hits = hashCounters.get(hashCode);
                int m = hits.size();
                for (int j = 0; j < m; j++) {
                    counts.addCount(hits.get(j));
                }
            }
        }

        // E.g. a top count of 10 gives a cutoff of 6, so indices with 7 or more hits are returned;
        // if nothing hits, the cutoff is 0 and the result is empty.
        return counts.getTopCounts(0.6);
    }

    private boolean containsAmbgiuous(byte[] symbols) {
        for (byte b : symbols)
            if (b > 3)
                return true;
        return false;
    }

    private static class Counts {

        final int[] array;

        private Counts(int size) {
            array = new int[size];
        }

        public void clear() {
            int n = array.length;
            for (int i = 0; i < n; i++) {
                array[i] = 0;
            }
        }

        public void addCount(int i) {
            array[i]++;
        }

        public int[] getTopCounts(double perc) {
            int max = ArrayTools.max(array);
            int cutoff = (int) (max * perc);

            IntegerList list = IntegerCollections.mutableListOf();

            int n = array.length;
            for (int i = 0; i < n; i++) {
                if (array[i] > cutoff) {
                    list.add(i);
                }
            }

            return (int[]) list.toArray();
        }

    }

    /**
     * Even indices are forward entries and odd ones reverse complements; e.g. index 5 maps to
     * breakpoint 2, reversed.
     */
    public static Pair<Integer, Boolean> convertIndex(int index) {
        boolean reversed = index % 2 != 0;
        return Pair.of(index / 2, reversed);
    }
    
    public int getNumberOfBreakPoints() {
        return index / 2;
    }
}
