/*
 * Walks the track cursor held by a cursor variant source, wrapping each item it yields in a
 * one-element variant list; removal is not supported.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator over a track cursor
 *
 */
class CursorVariantIterator implements Iterator<List<Variant>> {

    final CursorVariantSource source;

    CursorVariantIterator(CursorVariantSource source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return source.cursor.hasNext();
    }

    @Override
    public List<Variant> next() {
        // Reads the source's cursor field directly, so every iterator made from the same source
        // advances one shared cursor; an item that is not a Variant fails the cast with a
        // ClassCastException.
        Variant v = (Variant) source.cursor.next().get();
        return CreateList.of(v);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
