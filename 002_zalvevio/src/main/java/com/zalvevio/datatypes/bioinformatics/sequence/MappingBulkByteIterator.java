/*
 * Translates each byte from a source iterator through a lookup table. Position, moveTo and hasNext
 * come straight from the source, so mapping never shifts positions.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.iterator.AbstractBulkByteIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;

/**
 * Maps values from the source iterator using the given mapping table
 */
final class MappingBulkByteIterator extends AbstractBulkByteIterator {

    final byte[] mappingTable;

    final BulkByteIterator sourceIt;

    MappingBulkByteIterator(byte[] mappingTable, BulkByteIterator sourceIt) {
        this.mappingTable = mappingTable;
        this.sourceIt = sourceIt;
    }

    @Override
    public byte next() {
        // The source byte is the table index: source byte 2 with mappingTable[2] = 5 yields 5. A
        // negative byte throws ArrayIndexOutOfBoundsException.
        return mappingTable[sourceIt.next()];
    }

    @Override
    public int fill(byte[] array, int offset, int length) {
        // The source fills the range first, then only the read bytes are remapped in place.
        int read = sourceIt.fill(array, offset, length);
        for (int i = 0; i < read; i++) {
            array[offset + i] = mappingTable[array[offset + i]];
        }
        return read;
    }

    @Override
    public boolean hasNext() {
        return sourceIt.hasNext();
    }

    @Override
    public void moveTo(int pos) {
        sourceIt.moveTo(pos);
    }

    @Override
    public int getPosition() {
        return sourceIt.getPosition();
    }

}
