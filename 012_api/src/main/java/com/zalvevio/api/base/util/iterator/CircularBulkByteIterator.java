/*
 * Repeats a wrapped iterator's first length bytes endlessly. hasNext is always true, so the
 * inherited fill always writes the full count.
 */
package com.zalvevio.api.base.util.iterator;

public class CircularBulkByteIterator extends AbstractBulkByteIterator implements BulkByteIterator {

    private BulkByteIterator bulkByteIterator;
    private int length;
    
    public CircularBulkByteIterator(BulkByteIterator bulkByteIterator, int length) {
        this.bulkByteIterator = bulkByteIterator;
        this.length = length;
    }
    
    @Override
    public void moveTo(int position) {
        // floorMod keeps targets within zero to length-1 even when negative. With length 4,
        // moveTo(-1) goes to 3 and moveTo(9) goes to 1.
        bulkByteIterator.moveTo(Math.floorMod(position, length));
    }

    @Override
    public int getPosition() {
        return bulkByteIterator.getPosition();
    }

    @Override
    public byte next() {
        // Rewinds only once the wrapped position equals length, just before reading.
        if (bulkByteIterator.getPosition() == length) {
            bulkByteIterator.moveTo(0);
        }
        return bulkByteIterator.next();
    }

    @Override
    public boolean hasNext() {
        return true;
    }

}
