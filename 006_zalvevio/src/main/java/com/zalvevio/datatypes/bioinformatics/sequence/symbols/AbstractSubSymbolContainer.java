/*
 * Base for sub-containers that each hold one slice of a longer symbol sequence and remember the
 * slice's global start offset. Instances are ordered by end position, so a sorted set can look up
 * slices by position. The start offset is copied to and from a value object when saving and
 * restoring. Ranged iterators are unsupported here; an inner iterator walks a symbol array
 * backward.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.data.bioinformatics.sequences.symbol.SubSymbolContainerValue;

public abstract class AbstractSubSymbolContainer implements SubSymbolContainer, Comparable<AbstractSubSymbolContainer> {
    private int start;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int compareTo(AbstractSubSymbolContainer other) {
        // containers are ordered by their end position (start + length)
        int otherEnd = other.start + other.getLength();
        // Example: start 10, length 5 gives end 15; against another end of 12 this returns 3.
        return start + getLength() - otherEnd;
    }

    public BulkByteIterator getSymbolIterator(int startpos, int endos) {
        throw new UnsupportedOperationException();
    }

    public BulkByteIterator getResidueIterator(Alphabet alphabet, int startpos, int endos) {
        throw new UnsupportedOperationException();
    }

    public abstract byte[] getSymbols();

    public abstract void delete();

    protected class ReverseSymbolIterator implements MovableByteIterator {
        byte[] symbols;
        int nextPos;

        public ReverseSymbolIterator(byte[] symbols) {
            this.symbols = symbols;
            // An empty array gives -1, so hasNext is false at once.
            nextPos = symbols.length - 1;
        }

        public void moveTo(int position) {
            nextPos = position;
        }

        public boolean hasNext() {
            return !(nextPos < 0) && symbols.length > 0;
        }

        /**
         * {@inheritDoc}
         */
        public byte next() {
            // Returns, then decrements: after symbols[0], nextPos becomes -1.
            return symbols[nextPos--];
        }

        /**
         * {@inheritDoc}
         */
        public int getPosition() {
            // This is the index of the next symbol to return.
            return nextPos;
        }

    }    public void restoreState(SubSymbolContainerValue val) {
        // Only the start offset is restored here.
        start = val.start;    }


    public void writeReplace(SubSymbolContainerValue val) {
        val.start = start;    }
}
