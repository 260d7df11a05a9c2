/*
 * Counts how often each pair of aligned symbols occurs, using residue indexes from -1 (gap) to 3
 * (A, C, G, T, as the check message names them). The char overloads turn letters into indexes
 * through the DNA alphabet and then call the byte overloads. The byte overloads check the range
 * and read a 5 x 5 table. Marginal counts sum one row or one column of that table. add accumulates
 * counts, clear zeroes them, and getArray returns a copy.
 */
package com.zalvevio.api.genomics.base.algo.mappingreport;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.Arrays;

public class NucleotideMapping
{

    /**
     * 25 cells = 5 symbols (gap plus four bases) squared, with row = from symbol and column = to
     * symbol.
     */
    private final long[] counts = new long[25];

    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

    //--- Main methods --------------------------------------------------------

    public long getCount(char fromSymbol, char toSymbol)
    {
        byte fromIndex = DNA_ALPHABET.getResidueIndex(fromSymbol);
        byte toIndex = DNA_ALPHABET.getResidueIndex(toSymbol);
        return getCount(fromIndex, toIndex);
    }

    public long getCount(byte fromSymbol, byte toSymbol)
    {
        checkSymbolIsGapOrAcgt(fromSymbol);
        checkSymbolIsGapOrAcgt(toSymbol);
        return counts[convertToIndex(fromSymbol, toSymbol)];
    }

    public long getFromMarginalCount(char fromSymbol)
    {
        byte fromIndex = DNA_ALPHABET.getResidueIndex(fromSymbol);
        return getFromMarginalCount(fromIndex);
    }

    public long getFromMarginalCount(byte fromSymbol)
    {
        checkSymbolIsGapOrAcgt(fromSymbol);
        long sum = 0;
        // Runs from -1 to 3, so the gap column is part of the row sum.
        for (byte toSymbol = -1; toSymbol < 4; ++toSymbol)
            sum += getCount(fromSymbol, toSymbol);
        return sum;
    }

    public long getToMarginalCount(char toSymbol)
    {
        byte toIndex = DNA_ALPHABET.getResidueIndex(toSymbol);
        return getToMarginalCount(toIndex);
    }

    public long getToMarginalCount(byte toSymbol)
    {
        checkSymbolIsGapOrAcgt(toSymbol);
        long sum = 0;
        for (byte fromSymbol = -1; fromSymbol < 4; ++fromSymbol)
            sum += getCount(fromSymbol, toSymbol);
        return sum;
    }

    /**
     * There is no range check here, so callers must pass -1 to 3. Only those values map onto
     * distinct cells inside the array.
     */
    public void add(byte fromSymbol, byte toSymbol, int addend)
    {
        counts[convertToIndex(fromSymbol, toSymbol)] += addend;
    }

    public void add(NucleotideMapping nucleotideMapping)
    {
        for (int i = 0; i < 25; ++i)
            counts[i] += nucleotideMapping.counts[i];
    }

    public void clear()
    {
        Arrays.fill(counts, 0);
    }

    public long[] getArray()
    {
        // Returns a clone, so callers can change the result without touching the counts. Cells are
        // in row order, as convertToIndex lays them out.
        return counts.clone();
    }

    // Symbols -1 (gap) to 3 map onto a 5 x 5 table stored row by row
    private int convertToIndex(byte mainSymbol, byte matchSymbol)
    {
        // Examples: from 0 to 2 gives 5*1 + 3 = 8; gap to gap gives 0; 3 to 3 gives 24.
        return (5 * (mainSymbol + 1) + (matchSymbol + 1));
    }

    private void checkSymbolIsGapOrAcgt(byte symbol)
    {
        if (symbol < -1 || symbol > 3)
            throw new IllegalArgumentException("Only accept gap or A, C, G, or T");
    }

}
