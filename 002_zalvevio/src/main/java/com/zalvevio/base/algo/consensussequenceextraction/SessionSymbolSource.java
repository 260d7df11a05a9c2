/*
 * Wraps an IoArray byte session as a linear SymbolSource that supplies only its length and symbol
 * iterators. The name, alphabet and residue iterators throw UnsupportedOperationException. The
 * iterator reads straight from the session and moves a cursor toward an exclusive limit.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

class SessionSymbolSource implements SymbolSource {
    private final IoArray.Session.Byte session;

    private SessionSymbolSource() {
        session = null;
    }

    SessionSymbolSource(IoArray.Session.Byte session) {
        this.session = session;
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLength() {
        return session.length();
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
        return getSymbolIterator(0, session.length());
    }

    @Override
    public BulkByteIterator getSymbolIterator(final int first, final int last) {
        return new BulkByteIterator() {
            int limit = last;
            int start = first;
            int cur = 0;

            @Override
            public void moveTo(int position) {
                // A position outside the range start to limit - 1 is ignored and leaves the cursor
                // where it was.
                if (position < limit && position >= start) {
                    cur = position;
                }
            }

            @Override
            public int getPosition() {
                return cur;
            }

            @Override
            public byte next() {
                // The cursor advances only while it is below limit. With limit 4 and cur 3, next
                // returns byte 3 and leaves cur at 4, after which hasNext is false.
                byte result = session.get(cur);
                if (cur < limit) {
                    cur++;
                }
                return result;
            }

            @Override
            public boolean hasNext() {
                return cur < limit;
            }

            @Override
            public int fill(byte[] bytes) {
                return fill(bytes, 0, bytes.length);
            }

            @Override
            public int fill(byte[] bytes, int offset, int length) {
                int filled = 0;
                // The loop starts at offset and stops at the first of three events: the index
                // reaching length, the iterator running out, or the end of the array. With offset
                // 0 and length 8 over 5 remaining symbols, it writes and returns 5.
                for (int i = offset; i < length && hasNext() && i < bytes.length; i++) {
                    bytes[i] = next();
                    filled++;
                }
                return filled;
            }
        };
    }

    @Override
    public BulkByteIterator getResidueIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getResidueIterator(int start, int nextStart) {
        throw new UnsupportedOperationException();
    }
}
