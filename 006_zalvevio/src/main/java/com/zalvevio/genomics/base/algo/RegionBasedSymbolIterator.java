/*
 * Reads symbols from an underlying iterator only inside a series of intervals. It skips the gaps
 * by moving the underlying iterator to the start of each interval, and consumes the intervals in
 * the order they are given.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

import java.util.Iterator;

public class RegionBasedSymbolIterator implements BulkByteIterator
{
    private final BulkByteIterator itSymbols;
    private final Iterator<Interval> itIntervals;
    /**
     * Symbols still to read from the current interval; when this is zero, the next call starts the
     * next interval.
     */
    private int lengthIntervalLeft = 0;
    /**
     * Counts the symbols returned so far, not the position in the underlying sequence.
     */
    private int pos = 0;

    public RegionBasedSymbolIterator(final BulkByteIterator itSymbols, final Iterator<Interval> itIntervals)
    {
        this.itSymbols = itSymbols;
        this.itIntervals = itIntervals;
    }

    @Override
    public byte next()
    {
        // For an interval starting at 10 with maximum length 3, the first call moves to 10 and the
        // next two calls read on without moving.
        if(lengthIntervalLeft == 0)
            nextInterval();
        lengthIntervalLeft--;
        pos++;
        return itSymbols.next();
    }

    @Override
    public boolean hasNext()
    {
        return lengthIntervalLeft > 0 || itIntervals.hasNext();
    }

    @Override
    public void moveTo(final int position)
    {
        throw new UnsupportedOperationException();
    }

    private void nextInterval()
    {
        final Interval current = itIntervals.next();
        itSymbols.moveTo(current.getFirstPos().getMin());
        lengthIntervalLeft = current.getMaxLength();
    }

    @Override
    public int getPosition()
    {
        return pos;
    }

    @Override
    public int fill(byte[] buffer, int offset, int count)
    {
        int i = 0;
        // Stops at count or when symbols run out, and returns how many were copied.
        for(; i < count && hasNext(); i++)
            buffer[offset++] = next();
        return i;
    }

    @Override
    public int fill(byte[] buffer)
    {
        return fill(buffer, 0, buffer.length);
    }


}
