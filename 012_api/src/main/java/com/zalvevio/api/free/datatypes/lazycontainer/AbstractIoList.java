/*
 * Maps the java.util.List mutators onto IoList's two primitives: replacing an index range with the
 * elements of an iterator, and filtering with a predicate that keeps the elements it accepts.
 * Judging by the calls, replace takes the number of elements the iterator supplies and, when not
 * null, a list that collects the removed elements.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Base class for IoList implementations. All modifying list operations are expressed through the replace and filter
 * methods of IoList.
 *
 * @param <E> the type of the contained objects
 */
public abstract class AbstractIoList<E> extends AbstractList<E> implements IoList<E>, RandomAccess {

    @Override
    public final E set(final int index, final E element) {
        final List<E> replacedElement = new LinkedList<E>();
        // The old value is read from the collecting list, so replace must add it there; otherwise
        // get(0) throws.
        replace(index, index + 1, 1, Collections.singletonList(element).iterator(), replacedElement);
        return replacedElement.get(0);
    }

    @Override
    public final boolean add(final E element) {
        // Appending is a replace of the empty range at size().
        replace(size(), size(), 1, Collections.singletonList(element).iterator(), null);
        return true;
    }

    @Override
    public final void add(final int index, final E element) {
        replace(index, index, 1, Collections.singletonList(element).iterator(), null);
    }

    @Override
    public final boolean addAll(final Collection<? extends E> c) {
        // c.size() is passed as the element count, so it has to match what c's iterator yields;
        // the result is true only for a non-empty c.
        replace(size(), size(), c.size(), c.iterator(), null);
        return !c.isEmpty();
    }

    @Override
    public final boolean addAll(final int index, final Collection<? extends E> c) {
        replace(index, index, c.size(), c.iterator(), null);
        return !c.isEmpty();
    }

    @Override
    public final boolean remove(final Object element) {
        // Only the first equal element found by indexOf is removed.
        final int index = indexOf(element);
        if (index >= 0) {
            replace(index, index + 1, 0, Collections.<E> emptyList().iterator(), null);
            return true;
        }
        return false;
    }

    @Override
    public final E remove(final int index) {
        final List<E> removedElement = new LinkedList<E>();
        replace(index, index + 1, 0, Collections.<E> emptyList().iterator(), removedElement);
        return removedElement.get(0);
    }

    @Override
    protected final void removeRange(final int fromIndex, final int toIndex) {
        replace(fromIndex, toIndex, 0, Collections.<E> emptyList().iterator(), null);
    }

    @Override
    public final boolean removeAll(final Collection<?> c) {
        // An empty c cannot remove anything, so the scan is skipped.
        if (c.isEmpty()) {
            return false;
        }
        return filter(new Filter<E>() {
            @Override
            public boolean accept(final E element) {
                return !c.contains(element);
            }
        }, null);
    }

    @Override
    public final boolean retainAll(final Collection<?> c) {
        // An empty c clears a non-empty list directly; an empty list with an empty c still goes
        // through filter.
        if (c.isEmpty() && !isEmpty()) {
            clear();
            return true;
        }
        return filter(new Filter<E>() {
            @Override
            public boolean accept(final E element) {
                return c.contains(element);
            }
        }, null);
    }

    @Override
    public final Iterator<E> iterator() {
        return movableIterator(0);
    }

    @Override
    public final void cleanup() {
        // clear is inherited from AbstractList, which routes through removeRange and therefore
        // through replace.
        clear();
    }

}
