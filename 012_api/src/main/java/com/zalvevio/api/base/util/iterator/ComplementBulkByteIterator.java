/*
 * Yields the alphabet complement of each byte read from a wrapped iterator. Position and hasNext
 * pass straight through. Bulk fill is inherited and calls next per byte, so every filled byte is
 * complemented.
 */
package com.zalvevio.api.base.util.iterator;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class ComplementBulkByteIterator extends AbstractBulkByteIterator implements BulkByteIterator {

    private final BulkByteIterator bulkByteIterator;
    private final Alphabet alphabet;

    public ComplementBulkByteIterator(BulkByteIterator bulkByteIterator, Alphabet alphabet) {
        this.bulkByteIterator = bulkByteIterator;
        this.alphabet = alphabet;
    }

    @Override
    public void moveTo(int position) {
        bulkByteIterator.moveTo(position);
    }

    @Override
    public int getPosition() {
        return bulkByteIterator.getPosition();
    }

    @Override
    public byte next() {
        return alphabet.getComplement(bulkByteIterator.next());
    }

    @Override
    public boolean hasNext() {
        return bulkByteIterator.hasNext();
    }

}
