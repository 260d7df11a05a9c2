/*
 * Presents an IoArray byte session as a linear symbol source whose only working parts are its
 * length and its symbol iterators over the raw bytes. The name, alphabet and residue iterators
 * throw UnsupportedOperationException, so this source serves only code that reads symbol bytes by
 * position.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

class ByteSessionSymbolSource implements SymbolSource {

    private final IoArray.Session.Byte byteSession;

    private ByteSessionSymbolSource() {
        byteSession = null;
    }

    ByteSessionSymbolSource(IoArray.Session.Byte byteSession) {
        this.byteSession = byteSession;
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLength() {
        return byteSession.length();
    }

    @Override
    public boolean isLinear() {
        return true;
    }

    @Override
    public Alphabet getAlphabet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getSymbolIterator() {
        // Covers the whole session, from 0 up to its length.
        return getSymbolIterator(0, byteSession.length());
    }

    @Override
    public BulkByteIterator getSymbolIterator(int start, int end) {
        int e = end;
        int s = start;
        // Each iterator keeps its own position, so several can walk the same session
        // independently.
        return new BulkByteIterator() {
            int end = e;
            int start = s;
            int position = 0;

            @Override
            public void moveTo(int position) {
                // A target outside the range from start up to end is ignored, and the position
                // stays where it was.
                if (position < end && position >= start) {
                    this.position = position;
                }
            }

            @Override
            public int getPosition() {
                return position;
            }

            @Override
            public byte next() {
                byte val = ByteSessionSymbolSource.this.byteSession.get(position);
                // The position stops advancing at end, so hasNext turns false there.
                if (position < end) {
                    position++;
                }
                return val;
            }

            @Override
            public boolean hasNext() {
                return position < end;
            }

            @Override
            public int fill(byte[] buffer) {
                return fill(buffer, 0, buffer.length);
            }

            @Override
            public int fill(byte[] buffer, int offset, int count) {
                int copied = 0;
                for (int i = offset; i < count && hasNext() && i < buffer.length; i++) {
                    buffer[i] = next();
                    copied++;
                }
                return copied;
            }
        };
    }

    @Override
    public BulkByteIterator getResidueIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getResidueIterator(int start, int end) {
        throw new UnsupportedOperationException();
    }

}
