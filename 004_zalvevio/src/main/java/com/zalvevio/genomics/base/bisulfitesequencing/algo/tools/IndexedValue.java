/*
 * Immutable pairing of a value with its integer index, letting merged iterators report source
 * positions.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

final class IndexedValue<E> {

    private final int index;
    private final E value;

    IndexedValue(int index, E value) {
        this.index = index;
        this.value = value;
    }

    int getIndex() {
        return index;
    }

    E getValue() {
        return value;
    }

}
