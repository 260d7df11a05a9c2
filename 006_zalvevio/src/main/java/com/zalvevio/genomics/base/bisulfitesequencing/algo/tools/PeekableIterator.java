/*
 * Wraps an iterator with a one-element lookahead buffer: peek() fills the buffer through next(),
 * and next() drains the buffer before reading the wrapped iterator.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PeekableIterator<T> implements Iterator<T> {
    private final Iterator<T> iterator;
    private T peek;

    public PeekableIterator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return peek != null || iterator.hasNext();
    }

    public T peek() {
        // A null slot means nothing is buffered, so peeking a null element consumes it at once;
        // peeking when the iterator is empty throws NoSuchElementException.
        if (peek == null) {
            peek = next();
        }
        return peek;
    }

    @Override
    public T next() {
        if (peek != null) {
            T t = peek;
            peek = null;
            return t;
        }
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return iterator.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
