/*
 * Walks an IntSource by index from a start position up to an exclusive end. Each next reads the
 * source with get at the old position, and moveTo sets the position freely.
 */
package com.zalvevio.api.base.util.iterator;

import com.zalvevio.api.base.util.sources.IntSource;

/**
 * Wraps a IntSource to return the values of the array in an iterator.
 */
public final class IntSourceIterator implements MovableIntegerIterator {
    private final IntSource source;
    private int position;
    private final int end;

    public IntSourceIterator(final IntSource source) {
        this.source = source;
        this.position = 0;
        // The length is fixed at construction; hasNext compares only against this stored end.
        this.end = source.length();
    }

    public IntSourceIterator(final IntSource source, final int start, final int end) {
        this.source = source;
        this.position = start;
        this.end = end;
    }

    @Override
    public void moveTo(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return this.position;
    }
    
    @Override
    public int next() {
        this.position++;
        // Reads index position-1 after incrementing, so the value at the old position is returned.
        return this.source.get(this.position - 1);
    }
    
    @Override
    public boolean hasNext() {
        return this.position < this.end;
    }
}
