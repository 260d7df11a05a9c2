/*
 * Declares an index-addressed list of primitive bytes that joins the byte collection contract with
 * the generic primitive list, adding positional access, search, insertion and removal.
 */
package com.zalvevio.api.base.util.primitive.bytes;

import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.primitive.PrimitiveList;

public interface ByteList
        extends ByteCollection, PrimitiveList<Byte, byte[]> {

    MovableByteIterator iterator();

    byte get(int index);

    /**
     * Mutators declare UnsupportedOperationException, so an implementation may reject changes by
     * throwing it.
     */
    byte set(int index, byte value)
            throws UnsupportedOperationException;

    int indexOf(byte value);

    int lastIndexOf(byte value);

    byte removeAt(int index)
            throws UnsupportedOperationException;

    void add(int index, byte value)
            throws UnsupportedOperationException;

    void addAll(int offset, ByteCollection collection)
            throws UnsupportedOperationException;

    ByteList subList(int start, int stop);
}
