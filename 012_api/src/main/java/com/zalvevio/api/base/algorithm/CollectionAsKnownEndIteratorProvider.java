package com.zalvevio.api.base.algorithm;

import java.util.Collection;
import java.util.Iterator;

/**
 * An iterator provider wrapping a Collection of objects
 *
 * @param <E> type of objects
 */
public class CollectionAsKnownEndIteratorProvider<E> extends KnownEndIteratorProvider<E> {

    private final Collection<E> collection;

    /**
     * Create a provider from a collection
     * @param c the collection of items
     */
    public CollectionAsKnownEndIteratorProvider(Collection<E> c) {
        // The size is read once here. Later changes to the collection reach the iterators but not
        // the known end.
        super(c.size());
        collection = c;
    }

    @Override
    protected Iterator<E> getNewIterator() {
        return collection.iterator();
    }

}
