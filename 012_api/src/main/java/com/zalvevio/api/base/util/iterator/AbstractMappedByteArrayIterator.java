/*
 * Walks a window of a byte array, from a start position to an exclusive end. Each byte passes
 * through the subclass's map before it is returned, both singly and in bulk.
 */
package com.zalvevio.api.base.util.iterator;

/**
 * Wraps a byte array to return the values of the array in an iterator.
 */
public abstract class AbstractMappedByteArrayIterator extends AbstractBulkByteIterator {
    private final byte[] array;
    private int position;
    private final int end;

    public AbstractMappedByteArrayIterator(final byte[] array) {
        this.array = array;
        this.position = 0;
        this.end = array.length;
    }

    public AbstractMappedByteArrayIterator(final byte[] array, final int start, final int end) {
        this.array = array;
        this.position = start;
        this.end = end;
    }

    @Override
    public void moveTo(final int position) {
        // Not bounds-checked; hasNext only compares against end.
        this.position = position;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public byte next() {
        // Advances first and then reads the previous slot, so the returned byte is the one at the
        // old position.
        this.position++;
        return map(this.array[this.position - 1]);
    }

    @Override
    public int fill(final byte[] buffer, final int offset, final int count) {
        // The count is capped by what remains. With position 3, end 10 and count 20, seven mapped
        // bytes go to buffer[offset] through buffer[offset+6], and position becomes 10.
        int filled = Math.min(count, this.end - this.position);
        for(int i = 0; i < filled; i++) {
            buffer[i + offset] = map(this.array[this.position + i]);
        }
        this.position += filled;
        return filled;
    }

    protected abstract byte map(final byte value);

    @Override
    public boolean hasNext() {
        return this.position < this.end;
    }
}
