/*
 * Walks a byte array from a start position up to an exclusive end. It returns the raw bytes and
 * overrides the inherited bulk fill with a single array copy.
 */
package com.zalvevio.api.base.util.iterator;

/**
 * Wraps a byte array to return the values of the array in an iterator.
 */
public final class ByteArrayIterator extends AbstractBulkByteIterator {
    private final byte[] array;
    private int position;
    private final int end;

    public ByteArrayIterator(final byte[] array) {
        this.array = array;
        this.position = 0;
        this.end = array.length;
    }

    public ByteArrayIterator(final byte[] array, final int start, final int end) {
        this.array = array;
        this.position = start;
        this.end = end;
    }

    @Override
    public void moveTo(final int position) {
        // No bounds check here; an out-of-range position fails only when next reads the array.
        this.position = position;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public byte next() {
        this.position++;
        return this.array[this.position - 1];
    }

    @Override
    public int fill(final byte[] buffer, final int offset, final int count) {
        // Copies at most end minus position bytes. With position 8, end 10 and count 5, two bytes
        // are copied, 2 is returned, and position becomes 10.
        int filled = Math.min(count, this.end - this.position);
        System.arraycopy(this.array, this.position, buffer, offset, filled);
        this.position += filled;
        return filled;
    }

    @Override
    public boolean hasNext() {
        return this.position < this.end;
    }
}
