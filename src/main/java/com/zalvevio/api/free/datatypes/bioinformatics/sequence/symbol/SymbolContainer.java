package com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

/**
 * Holds the symbols (alphabet indices) of a sequence and lets them be read and replaced. Positions
 * are zero-based; end positions are exclusive.
 */
public interface SymbolContainer {

    /**
     * The number of symbols.
     */
    public int getLength();

    /**
     * Copies the symbols from startPos to endPos into destination, from offset on.
     */
    public void fillSymbols(int startPos, int endPos, byte[] destination, int offset);

    public BulkByteIterator getSymbolIterator();

    public BulkByteIterator getSymbolIterator(int startPos, int endPos);

    /**
     * Iterates the residues (symbols translated by the alphabet).
     */
    public BulkByteIterator getResidueIterator(Alphabet alphabet);

    public BulkByteIterator getResidueIterator(Alphabet alphabet, int startPos, int endPos);

    /**
     * Iterates the symbols from the last to the first.
     */
    public BulkByteIterator getReverseSymbolIterator();

    /**
     * Replaces the symbols from start to end by symbols[symbolsStart..symbolsEnd]; the length
     * changes where the two ranges differ in length.
     */
    public void replaceSymbols(int start, int end, byte[] symbols, int symbolsStart, int symbolsEnd);
}
