/*
 * Pairs an element with its fixed slot index so merge iterators can report which source an item
 * came from.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

final class IndexedElement<E> {

    private final int index;
    private final E element;

    IndexedElement(int index, E element) {
        this.index = index;
        this.element = element;
    }

    int getIndex() {
        return index;
    }

    E getElement() {
        return element;
    }
}
