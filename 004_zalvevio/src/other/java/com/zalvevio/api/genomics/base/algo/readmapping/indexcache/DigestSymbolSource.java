/*
 * Wraps a SymbolSource so that reading its symbols also feeds them into a MessageDigest. Name,
 * length, linearity and alphabet pass straight through to the wrapped source. The only working way
 * to read symbols is the bulk fill of the iterator from getSymbolIterator, and every byte it
 * copies is added to the digest in read order. The digest object is shared with whoever supplied
 * it, so several wrapped sources read one after another build one combined digest.
 */
package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.security.MessageDigest;

class DigestSymbolSource implements SymbolSource
{
    private final SymbolSource symbolSource;
    private final MessageDigest messageDigest;

    public DigestSymbolSource(SymbolSource symbolSource, MessageDigest messageDigest)
    {
        this.symbolSource = symbolSource;
        this.messageDigest = messageDigest;
    }

    @Override
    public String getName()
    {
        return symbolSource.getName();
    }

    @Override
    public int getLength()
    {
        return symbolSource.getLength();
    }

    @Override
    public boolean isLinear()
    {
        return symbolSource.isLinear();
    }

    @Override
    public Alphabet getAlphabet()
    {
        return symbolSource.getAlphabet();
    }

    @Override
    public BulkByteIterator getSymbolIterator()
    {
        // Each call creates a fresh iterator that still updates the same digest, so reading a
        // source twice adds its symbols twice.
        return new BulkByteIterator()
        {
            final BulkByteIterator symbolIterator = symbolSource.getSymbolIterator();

            // Seeking and single-symbol reads are refused, so no symbol can be read without
            // passing through fill.
            @Override
            public void moveTo(int i) { throw new UnsupportedOperationException(); }

            @Override
            public int getPosition() { return symbolIterator.getPosition(); }

            @Override
            public byte next() { throw new UnsupportedOperationException(); }

            @Override
            public boolean hasNext() { return symbolIterator.hasNext(); }

            @Override
            public int fill(byte[] buf) { return fill(buf, 0, buf.length); }

            @Override
            public int fill(byte[] buf, int offset, int length)
            {
                int filledBytes = symbolIterator.fill(buf, offset, length);
                // Only the bytes actually filled are digested, starting at offset: a request for
                // 4096 bytes that returns 1000 adds buf[offset] to buf[offset+999].
                messageDigest.update(buf, offset, filledBytes);
                return filledBytes;
            }
        };
    }

    @Override
    public BulkByteIterator getSymbolIterator(int i, int i1) { throw new UnsupportedOperationException(); }

    @Override
    public BulkByteIterator getResidueIterator() { throw new UnsupportedOperationException(); }

    @Override
    public BulkByteIterator getResidueIterator(int i, int i1) { throw new UnsupportedOperationException(); }
    
    public MessageDigest getMessageDigest()
    {
        return messageDigest;
    }
}
