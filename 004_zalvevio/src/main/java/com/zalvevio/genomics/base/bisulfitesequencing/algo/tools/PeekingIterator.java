/*
 * Wraps an iterator so the next element can be inspected without consuming it. peek() pulls one
 * element into peeked, and next() returns that buffered element before reading the source again.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PeekingIterator<T> implements Iterator<T>
{
    private final Iterator<T> source;
    /**
     * Null stands for an empty buffer, so a null element cannot be held here.
     */
    private T peeked;

    public PeekingIterator(Iterator<T> source)
    {
        this.source = source;
    }

    public boolean hasNext()
    {
        return peeked != null || source.hasNext();
    }

    public T peek()
    {
        if (peeked == null)
            peeked = next();
        return peeked;
    }

    public T next()
    {
        if (peeked != null)
        {
            final T rv = peeked;
            peeked = null;
            return rv;
        }

        if (!hasNext())
            throw new NoSuchElementException();

        return source.next();
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
