/*
 * Yields a window of an owner DeepObjectList's elements by walking the list's own iterator and
 * counting consumed elements in currentPos. next first advances the underlying iterator past every
 * position below fromIndex, then hands out elements while the position is at most toIndex. hasNext
 * checks both that the underlying iterator has more and that bound. Removal is not supported.
 */
package com.zalvevio.api.clc.algorithms;

import java.util.Iterator;

class DeepObjectList$2 implements Iterator<Object> {
    int currentPos;
    Iterator<Object> internalIter;
    final int toIndex;
    final int fromIndex;
    final DeepObjectList owner;

    /**
     * The constructor takes toIndex before fromIndex, the reverse of the order the fields are
     * declared in.
     */
    DeepObjectList$2(DeepObjectList list, int toIndex, int fromIndex) {
        this.owner = list;
        this.toIndex = toIndex;
        this.fromIndex = fromIndex;
        this.currentPos = 0;
        this.internalIter = list.iterator();
    }

    @Override
    public boolean hasNext() {
        try {
            try {
                if (this.internalIter.hasNext()) {
                    try {
                        return this.currentPos <= this.toIndex;
                    } catch (UnsupportedOperationException e) {
                        throw e;
                    }
                } else {
                    return false;
                }
            } catch (UnsupportedOperationException e) {
                throw e;
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    @Override
    public Object next() {
        Object skipped = null;

        // Skipping happens lazily on the first call to next. For example, fromIndex 2 consumes the
        // elements at positions 0 and 1, then returns the one at position 2.
        while (this.currentPos < this.fromIndex) {
            skipped = this.internalIter.next();
            ++this.currentPos;
        }

        try {
            if (this.hasNext()) {
                // currentPos is bumped before fetching, so it always equals the number of elements
                // taken from the underlying iterator.
                ++this.currentPos;
                return this.internalIter.next();
            } else {
                return skipped;
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
