/*
 * Gives byte iterators a bulk fill. It calls next until count bytes are written or hasNext turns
 * false, then returns how many were written.
 */
package com.zalvevio.api.base.util.iterator;

public abstract class AbstractBulkByteIterator implements BulkByteIterator {

    @Override
    public final int fill(byte[] buffer) {
        return fill(buffer, 0, buffer.length);
    }

    @Override
    public int fill(byte[] buffer, int offset, int count) {
        int filled = 0;
        while (filled < count && hasNext()) {
            buffer[offset + filled] = next();
            filled++;
        }
        return filled;
    }
}
