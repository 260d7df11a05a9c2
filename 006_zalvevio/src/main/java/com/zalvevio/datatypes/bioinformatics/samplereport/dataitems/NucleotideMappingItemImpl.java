/*
 * Counts how often each of gap, A, C, G and T maps to each of the same five symbols. The counts
 * sit in a flat 25-element array that is read as a 5x5 matrix, with the from-symbol as the row.
 * Lookups by char are turned into alphabet indices and then go through the byte methods. Those
 * accept only indices -1 to 3 and map them onto the array with convertToIndex. Serialization goes
 * through NucleotideMappingItemImplValue and REPLACER, and equality and hashing depend only on the
 * array contents.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.NucleotideMappingItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * This object only includes gap and ACGT, stored as a 5x5 matrix of counts.
 */
public final class NucleotideMappingItemImpl implements NucleotideMappingItem, Replaceable {
    private final long[] counts;
    /**
     * Shared by the char lookups to turn characters into the indices that the byte methods check.
     */
    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

    public NucleotideMappingItemImpl(long[] counts) {
        // 25 is 5 from-symbols times 5 to-symbols; any other length would let convertToIndex point
        // outside the matrix.
        if (counts.length != 25) {
            throw new IllegalArgumentException();
        }
        this.counts = counts;
    }

    // For use in REPLACER
    private NucleotideMappingItemImpl(NucleotideMappingItemImplValue value) {
        this.counts = value.counts;
    }

    public long getCount(char fromSymbol, char toSymbol) {
        // A character whose index falls outside -1 to 3 is rejected by the checks in the byte
        // overload, which throw IllegalArgumentException.
        byte fromIndex = DNA_ALPHABET.getResidueIndex(fromSymbol);
        byte toIndex = DNA_ALPHABET.getResidueIndex(toSymbol);
        return getCount(fromIndex, toIndex);
    }

    public long getCount(byte fromSymbol, byte toSymbol) {
        checkSymbolIsGapOrAcgt(fromSymbol);
        checkSymbolIsGapOrAcgt(toSymbol);

        return counts[convertToIndex(fromSymbol, toSymbol)];
    }

    public long getFromMarginalCount(char fromSymbol) {
        byte fromIndex = DNA_ALPHABET.getResidueIndex(fromSymbol);
        return getFromMarginalCount(fromIndex);
    }

    public long getFromMarginalCount(byte fromSymbol) {
        checkSymbolIsGapOrAcgt(fromSymbol);

        long sum = 0;

        // Walks one row of the matrix: the to-symbol runs from -1 up to 3, five cells in total.
        for (byte toSymbol = (byte)-1; toSymbol < 4; toSymbol++) {
            sum += getCount(fromSymbol, toSymbol);
        }

        return sum;
    }

    private void checkSymbolIsGapOrAcgt(byte symbol) {
        // The five accepted indices, -1 to 3, stand for gap and the four bases; every other index,
        // such as one for an ambiguous base, is refused here.
        if ((symbol < -1) || (symbol > 3)) {
            throw new IllegalArgumentException("Only accept gap or A, C, G, or T");
        }
    }


    /**
     * @param mainSymbol the main symbol. Either A, C, G, T, or gap. Not an ambiguous base.
     * @param matchSymbol the symbol it maps to. Either A, C, G, T, or gap.
     * @return the index position of the two symbols in the matrix.
     */
    private int convertToIndex(byte mainSymbol, byte matchSymbol) {
        // Adding one to each index maps -1..3 onto 0..4; e.g. from 0 to 2 gives 1*5+3 = 8, and -1
        // to -1 gives 0.
        return (mainSymbol + 1) * 5 + matchSymbol + 1;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        NucleotideMappingItemImplValue value = new NucleotideMappingItemImplValue();
        value.counts = this.counts;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<NucleotideMappingItemImplValue>(NucleotideMappingItemImpl.class, NucleotideMappingItemImplValue.class) {
        @Override
        public Replaceable getReplacementFor(NucleotideMappingItemImplValue value) {
            return new NucleotideMappingItemImpl(value);
        }
    };


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(counts);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NucleotideMappingItemImpl other = (NucleotideMappingItemImpl)obj;
        if (!Arrays.equals(counts, other.counts)) {
            return false;
        }
        return true;
    }
}
