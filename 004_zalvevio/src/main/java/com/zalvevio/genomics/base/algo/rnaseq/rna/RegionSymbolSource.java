/*
 * Presents only the parts of a symbol source covered by a region's intervals, joined in interval
 * order, as one sequence. Name, linearity and alphabet come from the wrapped source, and the
 * length is the region size. Plain forward iteration, including bulk fill, is the only way to read
 * it; random access and residue iterators are refused.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Iterator;

final class RegionSymbolSource implements SymbolSource
{

    private final SymbolSource source;
    private final Region region;

    RegionSymbolSource(SymbolSource source,
                       Region region)
    {
        this.source = source;
        this.region = region;
    }

    @Override
    public String getName()
    {
        return source.getName();
    }

    @Override
    public int getLength()
    {
        // Length is the region's size, not the length of the wrapped source.
        return region.getSize();
    }

    @Override
    public boolean isLinear()
    {
        return source.isLinear();
    }

    @Override
    public Alphabet getAlphabet()
    {
        return source.getAlphabet();
    }

    @Override
    public BulkByteIterator getSymbolIterator()
    {
        final BulkByteIterator itSymbols = source.getSymbolIterator();
        final Iterator<Interval> itIntervals = region.getIntervalIterator();
        return new BulkByteIterator()
        {

            // remaining counts the symbols still to read in the current interval. position counts
            // the symbols returned so far in the joined space, starting at 0.
            private int remaining = 0;
            private int position = 0;

            @Override
            public byte next()
            {
                // When an interval is used up, the next one is loaded lazily, so the underlying
                // iterator only jumps when the caller asks for a symbol.
                if (remaining == 0)
                {
                    loadInterval();
                }
                --remaining;
                ++position;
                return itSymbols.next();
            }

            @Override
            public boolean hasNext()
            {
                // True while the current interval has symbols or further intervals remain.
                return (remaining > 0) || itIntervals.hasNext();
            }

            @Override
            public void moveTo(int newPosition)
            {
                // Only sequential reading is supported by this iterator.
                throw new UnsupportedOperationException();

            }

            private void loadInterval()
            {
                Interval interval = itIntervals.next();
                // Each interval starts at its first minimum position in the wrapped source and
                // contributes its maximum length.
                itSymbols.moveTo(interval.getFirstPos().getMin());
                remaining = interval.getMaxLength();
            }

            @Override
            public int getPosition()
            {
                return position;
            }

            @Override
            public int fill(byte[] toWrite, int offset, int length)
            {
                // Copies until length symbols are written or the data runs out, so a short count
                // signals the end.
                int n = 0;
                while (n < length && hasNext())
                {
                    toWrite[offset++] = next();
                    ++n;
                }
                return n;
            }

            @Override
            public int fill(byte[] toWrite)
            {
                return fill(toWrite, 0, toWrite.length);
            }
        };
    }

    @Override
    public BulkByteIterator getSymbolIterator(int startPos, int endPos)
    {
        // Ranged and residue iteration are not available on this view.
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getResidueIterator()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getResidueIterator(int startPos, int endPos)
    {
        throw new UnsupportedOperationException();
    }

}
