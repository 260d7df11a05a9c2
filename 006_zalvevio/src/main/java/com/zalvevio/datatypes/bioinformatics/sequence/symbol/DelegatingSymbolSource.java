package com.zalvevio.datatypes.bioinformatics.sequence.symbol;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Forwards every SymbolSource call unchanged to the wrapped source; subclasses override only the
 * calls whose result they alter.
 */
public abstract class DelegatingSymbolSource implements SymbolSource{
    
    private final SymbolSource symbolSource;
    
    public DelegatingSymbolSource(SymbolSource symbolSource){
        // There is no null check here, so a null source is only noticed at the first forwarded
        // call.
        this.symbolSource = symbolSource;
    }
    /**
     * Returns the name of this.
     */
    public String getName() {
        return symbolSource.getName();
    }

    /**
     * Returns the number of symbols in this.
     */
    public int getLength() {
        return symbolSource.getLength();
    }

    /**
     * Returns true if the underlying sequence is a linear (or linear-but-ring-capable) sequence, false if it is
     * circular.
     * @return whether the sequence is linear
     */
    public boolean isLinear() {
        return symbolSource.isLinear();
    }

    /**
     * Returns the alphabet that describes this.
     */
    public Alphabet getAlphabet() {
        return symbolSource.getAlphabet();
    }

    /**
     * Returns an iterator over the symbols in this.
     */
    public BulkByteIterator getSymbolIterator() {
        return symbolSource.getSymbolIterator();
    }

    /**
     * Returns an iterator over symbols within an interval this.
     * @param start the position of the first symbol in the iterator
     * @param end the position after the last symbol in the iterator
     */
    public BulkByteIterator getSymbolIterator(int start, int end) {
        // The interval is passed through as is; any range checking is left to the wrapped source.
        return symbolSource.getSymbolIterator(start,end);
    }

    /**
     * Returns an iterator over the residue indices of the symbols in this.
     * This is equal to getResidueIterator(0,getLength()).
     */
    public BulkByteIterator getResidueIterator() {
        return symbolSource.getResidueIterator();
    }

    /**
     * Returns an iterator over the residue indices of the symbols within an interval this.
     * @param start the position of the first symbol in the iterator
     * @param end the position after the last symbol in the iterator
     */
    public BulkByteIterator getResidueIterator(int start, int end) {
        return symbolSource.getResidueIterator(start, end);
    }
    
}
