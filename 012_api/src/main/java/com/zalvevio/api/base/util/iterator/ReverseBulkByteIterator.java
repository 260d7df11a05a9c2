/*
 * Reads a wrapped iterator's first length bytes in reverse. Each next moves the wrapped iterator
 * to the mirrored index and reads one byte there.
 */
package com.zalvevio.api.base.util.iterator;

public class ReverseBulkByteIterator extends AbstractBulkByteIterator implements BulkByteIterator {

    private final BulkByteIterator bulkByteIterator;
    private final int length;

    private int position = 0;

    public ReverseBulkByteIterator(BulkByteIterator bulkByteIterator, int length) {
        this.bulkByteIterator = bulkByteIterator;
        this.length = length;
    }

    @Override
    public void moveTo(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public byte next() {
        // With length 5, position 0 maps to parent index 4 and position 4 maps to parent index 0.
        int parentPosition = length - 1 - position;
        bulkByteIterator.moveTo(parentPosition);
        position++;
        return bulkByteIterator.next();
    }

    @Override
    public boolean hasNext() {
        // Only this class's counter is checked; the wrapped iterator's hasNext is never consulted.
        return position < length;
    }

}
