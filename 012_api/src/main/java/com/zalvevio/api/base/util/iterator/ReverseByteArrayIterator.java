/*
 * Walks a byte array from its last index down to zero. Position is the index of the next byte to
 * return and falls below zero once all bytes are read.
 */
package com.zalvevio.api.base.util.iterator;

/**
 * Wraps a byte array to return the values of the array in an iterator accessing the array elements in reverse.
 */
public final class ReverseByteArrayIterator extends AbstractBulkByteIterator {
    private final byte[] array;
    private int position;

    public ReverseByteArrayIterator(final byte[] array) {
        this.array = array;
        // For an empty array this is -1, so hasNext is false at once.
        this.position = array.length - 1;
    }

    @Override
    public void moveTo(final int position) {
        this.position = position;
    }

    @Override
    public byte next() {
        // Post-decrement returns the byte at the current index, then steps down.
        return this.array[this.position--];
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public int fill(final byte[] buffer, final int offset, final int count) {
        // position+1 bytes remain. With position 4 and count 3, the buffer gets array[4], array[3]
        // and array[2], and position becomes 1.
        int filled = Math.min(count, this.position + 1);
        for(int i = 0; i < filled; i++) {
            buffer[offset + i] = this.array[this.position - i];
        }
        this.position -= filled;
        return filled;
    }

    @Override
    public boolean hasNext() {
        return this.position >= 0;
    }

}
