/*
 * Presents a source's symbols, restricted to a region, as a new symbol source whose length is the
 * region size. Its iterator walks the region's intervals in iterator order: it moves the
 * underlying iterator to each interval's first position and reads that interval's length of
 * symbols. Name, linearity and alphabet come from the wrapped source, and ranged and residue
 * iterators are not supported.
 */
package com.zalvevio.genomics.base.algo.fusion.algo;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Iterator;

public final class RegionBasedSymbolSource implements SymbolSource {
    
    private final SymbolSource source;
    private final Region r;

    public RegionBasedSymbolSource(SymbolSource source, Region r) {
        this.source = source;
        this.r = r;
    }

    public String getName() {
        return source.getName();
    }

    public int getLength() {
        return r.getSize();
    }

    public boolean isLinear() {
        return source.isLinear();
    }

    public Alphabet getAlphabet() {
        return source.getAlphabet();
    }

    public BulkByteIterator getSymbolIterator() {

        final BulkByteIterator itSymbols = source.getSymbolIterator();
        final Iterator<Interval> itIntervals = r.getIntervalIterator();

        return new BulkByteIterator() {

            // Symbols still to read from the current interval; zero makes the next call to next
            // move on to the following interval.
            private int lengthIntervalLeft = 0;
            // Counts the symbols returned so far, i.e. the position within the concatenated
            // region, not the position in the source.
            private int pos = 0;

            public byte next() {
                if (this.lengthIntervalLeft == 0) {
                    nextInterval();
                }
                this.lengthIntervalLeft--;
                this.pos++;
                return itSymbols.next();
            }

            public boolean hasNext() {
                return (this.lengthIntervalLeft > 0) || itIntervals.hasNext();
            }

            public void moveTo(int position) {
                throw new UnsupportedOperationException();
            }
            
            private void nextInterval() {
                Interval current = itIntervals.next();
                // Reads forward from the interval's lowest position; e.g. an interval starting at
                // 10 with a max length of 5 yields the source symbols at 10 through 14.
                itSymbols.moveTo(current.getFirstPos().getMin());
                this.lengthIntervalLeft = current.getMaxLength();
            }

            public int getPosition() {
                return this.pos;
            }

            public int fill(byte[] buffer, int offset, int count) {
                int i = 0;
                // Copies one symbol at a time until count is reached or the region runs out, and
                // returns the number copied, which is below count only at the end.
                while ((i < count) && hasNext()) {
                    buffer[offset++] = next();
                    i++;
                }
                return i;
            }

            public int fill(byte[] buffer) {
                return fill(buffer, 0, buffer.length);
            }
        };
    }

    public BulkByteIterator getSymbolIterator(int start, int end) {
        throw new UnsupportedOperationException();  
    }

    public BulkByteIterator getResidueIterator() {
        throw new UnsupportedOperationException();
    }

    public BulkByteIterator getResidueIterator(int start, int end) {
        throw new UnsupportedOperationException();
    }

}
