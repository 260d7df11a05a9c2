/*
 * Stores pairwise counts between two symbols from the set gap, A, C, G, T as a flat 5 by 5 matrix
 * of 25 longs. Symbols come in as bytes from -1 to 3, or as chars that DNA_ALPHABET turns into
 * residue indexes. Each lookup checks that range before convertToIndex picks the cell. A row total
 * comes from summing one row. writeReplace and REPLACER carry the array through a
 * NucleotideMappingItemImplValue.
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

@SuppressWarnings("serial")
public final class NucleotideMappingItemImpl implements NucleotideMappingItem, Replaceable {

    /**
     * Row-major 5 by 5 matrix: the row comes from the first symbol and the column from the second.
     * The array passed in is kept as given, not copied.
     */
    final private long[] counts;

    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

    public NucleotideMappingItemImpl(long[] countsFrequency) {
        super();
        // The counts map is indexed by bases which directly go in the rows
        // and columns of a matrix, so we need a square matrix and here the
        // dimension will be gap, A, C, G, T.
        if (countsFrequency.length != 25) {
            throw new IllegalArgumentException();
        }

        this.counts = countsFrequency;
    }

    /**
     * Used by REPLACER to take the array straight from the serialized value.
     */
    private NucleotideMappingItemImpl(NucleotideMappingItemImplValue value) {
        super();
        this.counts = value.counts;
    }

    @Override
    public long getCount(char firstSymbol, char secondSymbol) {
        // A char whose residue index falls outside -1..3 is rejected by the byte overload's range
        // check.
        return getCount(DNA_ALPHABET.getResidueIndex(firstSymbol), DNA_ALPHABET.getResidueIndex(secondSymbol));
    }

    @Override
    public long getCount(byte firstSymbol, byte secondSymbol) {
        checkSymbolIsGapOrAcgt(firstSymbol);
        checkSymbolIsGapOrAcgt(secondSymbol);
        return counts[convertToIndex(firstSymbol, secondSymbol)];
    }

    @Override
    public long getFromMarginalCount(char firstSymbol) {
        return getFromMarginalCount(DNA_ALPHABET.getResidueIndex(firstSymbol));
    }

    @Override
    public long getFromMarginalCount(byte firstSymbol) {
        checkSymbolIsGapOrAcgt(firstSymbol);
        long count = 0;
        final byte numberOfBases = 4;
        // Loops i from -1 (gap) to 3, which is five columns, adding each cell of the first
        // symbol's row.
        for (byte i = -1; i < numberOfBases; i++) {
            count += getCount(firstSymbol, i);
        }
        return count;
    }

    private void checkSymbolIsGapOrAcgt(byte firstSymbol) {
        final int minBasesIndex = -1;
        final int maxBasesIndex = 3;
        if (firstSymbol < minBasesIndex
                || firstSymbol > maxBasesIndex) {
            throw new IllegalArgumentException("Only accept gap or A, C, G, or T");
        }
    }

    private int convertToIndex(byte base, byte end) {
        // Shifts both indexes by one so that gap (-1) lands on 0. For example, first 0 and second
        // 2 gives 1*5 + 3 = 8, and gap with gap gives 0.
        return ((base + 1) * 5 + (end + 1));
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        NucleotideMappingItemImplValue value = new NucleotideMappingItemImplValue();
        value.counts = counts;
        return value;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    final public static Replacer<?> REPLACER = new AbstractReplacer<NucleotideMappingItemImplValue>(NucleotideMappingItemImpl.class, NucleotideMappingItemImplValue.class) {
        @Override
        public Replaceable getReplacementFor(NucleotideMappingItemImplValue object) {
            return new NucleotideMappingItemImpl(object);
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + Arrays.hashCode(counts);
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
        NucleotideMappingItemImpl other = (NucleotideMappingItemImpl) obj;
        // Arrays.equals compares the 25 counts element by element, and hashCode matches it by
        // using Arrays.hashCode.
        if (!Arrays.equals(counts, other.counts)) {
            return false;
        }
        return true;
    }

}
