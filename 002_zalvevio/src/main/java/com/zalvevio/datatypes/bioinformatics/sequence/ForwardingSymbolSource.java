/*
 * Wraps another SymbolSource and passes every SymbolSource call to it, returning the delegate's
 * results unchanged. The class is abstract, so a subclass supplies the delegate and overrides only
 * the calls it changes.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Forwards all calls to a delegate symbol source.
 */
public abstract class ForwardingSymbolSource implements SymbolSource {

    /**
     * Set once in the constructor and read by every method, so the wrapper always reports the
     * delegate's current state.
     */
    private final SymbolSource delegate;

    public ForwardingSymbolSource(SymbolSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public int getLength() {
        return delegate.getLength();
    }

    @Override
    public boolean isLinear() {
        return delegate.isLinear();
    }

    @Override
    public Alphabet getAlphabet() {
        return delegate.getAlphabet();
    }

    @Override
    public BulkByteIterator getSymbolIterator() {
        return delegate.getSymbolIterator();
    }

    @Override
    public BulkByteIterator getSymbolIterator(int start, int end) {
        // Start and end pass through unchanged, so their bounds rules are the delegate's.
        return delegate.getSymbolIterator(start, end);
    }

    @Override
    public BulkByteIterator getResidueIterator() {
        return delegate.getResidueIterator();
    }

    @Override
    public BulkByteIterator getResidueIterator(int start, int end) {
        return delegate.getResidueIterator(start, end);
    }
}
