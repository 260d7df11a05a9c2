/*
 * Presents several byte iterators as one stream, read one after another in the given order.
 * hasNext skips past exhausted iterators, and next and fill depend on that step. Positioning is
 * not supported.
 */
package com.zalvevio.api.clc.util.iterator;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;

import java.util.NoSuchElementException;

public final class CombinedBulkByteIterator implements BulkByteIterator {

    BulkByteIterator[] bulkByteIterators;
    /**
     * Index of the iterator being read; it only grows, so an exhausted iterator is never read
     * again.
     */
    int currentIterator;

    public CombinedBulkByteIterator(BulkByteIterator... bulkByteIterators) {
        this.bulkByteIterators = bulkByteIterators;
        currentIterator = 0;
    }

    @Override
    public void moveTo(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPosition() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte next() {
        if (hasNext()) {
            return bulkByteIterators[currentIterator].next();
        } else {
            throw new NoSuchElementException("");
        }
    }

    @Override
    public boolean hasNext() {
        // Each empty iterator in a row adds one recursive call before a byte is found or the array
        // ends.
        if (currentIterator < bulkByteIterators.length) {
            if (bulkByteIterators[currentIterator].hasNext()) {
                return true;
            } else {
                ++currentIterator;
                return hasNext();
            }
        } else {
            return false;
        }
    }

    @Override
    public final int fill(byte[] buffer) {
        return fill(buffer, 0, buffer.length);
    }

    @Override
    public int fill(byte[] buffer, int offset, int count) {
        // Copies one byte at a time and returns fewer than count once every source is exhausted,
        // and 0 if all were already used up.
        int filled = 0;
        while (filled < count && hasNext()) {
            buffer[offset + filled] = next();
            filled++;
        }
        return filled;
    }
}
