/*
 * Yields a fixed byte at positions outside a half-open range and the wrapped iterator's byte
 * inside it. Position is tracked here, and the wrapped iterator is moved to that position before
 * each inside read.
 */
package com.zalvevio.api.base.util.iterator;

public class ConstantOutsideRangeBulkByteIterator extends AbstractBulkByteIterator implements BulkByteIterator {

    private final BulkByteIterator bulkByteIterator;
    private final byte outsideRangeValue;
    private final int rangeStart;
    private final int rangeEnd;

    /**
     * Own counter; it starts at zero regardless of the wrapped iterator's position.
     */
    private int position = 0;

    public ConstantOutsideRangeBulkByteIterator(BulkByteIterator bulkByteIterator, int rangeStart, int rangeEnd,
            byte outsideRangeValue) {
        this.bulkByteIterator = bulkByteIterator;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.outsideRangeValue = outsideRangeValue;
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
        // With range 2 to 5, positions 0, 1, 5 and beyond give the constant, while positions 2 to
        // 4 read the wrapped iterator.
        if (position < rangeStart || position >= rangeEnd) {
            position++;
            return outsideRangeValue;
        } else {
            // Repositioning before each read keeps the wrapped iterator in step after skipped
            // outside positions or moveTo calls.
            bulkByteIterator.moveTo(position);
            position++;
            return bulkByteIterator.next();
        }
    }

    @Override
    public boolean hasNext() {
        return true;
    }

}
