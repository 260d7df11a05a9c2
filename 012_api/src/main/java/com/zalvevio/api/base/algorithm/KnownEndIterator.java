/*
 * Wraps an iterator with a caller-given element count, so progress can be read as elements taken
 * over that count. hasNext checks only the wrapped iterator, never the count.
 */
package com.zalvevio.api.base.algorithm;

import java.util.Iterator;

public final class KnownEndIterator<E> implements Iterator<E>
{
    private final Iterator<E> iterator;
    private final int elementCount;

    private int position = 0;

    public KnownEndIterator( Iterator<E> iterator, int elementCount )
    {
        this.iterator = iterator;
        this.elementCount = elementCount;
    }

    @Override
    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    @Override
    public synchronized E next()
    {
        position++;
        return iterator.next();
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
    
    public int getElementCount() 
    {
    	return elementCount;
    }

    public synchronized double getProgress()
    {
        // Double division: 3 of 4 elements gives 0.75; a zero count gives NaN at position zero,
        // otherwise Infinity.
        return ((double)position) / elementCount;
    }

    public synchronized int getPosition()
    {
        return position;
    }
}
