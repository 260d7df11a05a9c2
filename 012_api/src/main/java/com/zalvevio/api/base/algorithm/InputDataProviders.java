/*
 * Adapts single items, arrays, collections, iterators and Sources of these into InputDataProvider
 * instances. Every factory except empty() builds an IteratorInputDataProvider, which forwards
 * hasNext and next to one iterator and does nothing on done(). empty() returns one shared provider
 * that has no items.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.IteratorTools;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Common implementations of input data providers.
 */
public class InputDataProviders {

    private InputDataProviders() {
    }

    @SuppressWarnings({"unchecked", "RedundantCast"})
    public static <T> InputDataProvider<T> empty() {
        // The unchecked double cast cannot produce a mistyped item, because NO_INPUT never returns
        // one.
        return (InputDataProvider<T>) (InputDataProvider<?>) NO_INPUT;
    }

    private static final InputDataProvider<?> NO_INPUT = new InputDataProvider<Object>() {
        public boolean hasNext() {
            return false;
        }

        public Object next() {
            // Reading past the end of an empty input throws NoSuchElementException, as the
            // Iterator contract does.
            throw new NoSuchElementException();
        }

        public void done() {
        }
    };

    public static <T> InputDataProvider<T> fromItem(final T t) {
        return new IteratorInputDataProvider<T>(IteratorTools.getSingletonIterator(t));
    }

    public static <T> InputDataProvider<T> fromItemSource(final Source<? extends T> t) {
        return new IteratorInputDataProvider<T>(IteratorTools.getSingletonIterator(t));
    }

    @SafeVarargs
    public static <T> InputDataProvider<T> fromItems(final T... t) {
        return new IteratorInputDataProvider<T>(Arrays.asList(t).iterator());
    }

    public static <T> InputDataProvider<T> fromCollection(final Collection<? extends T> c) {
        // Takes the iterator immediately; the Source-based variants go through
        // IteratorTools.getSourcedIterator instead.
        return new IteratorInputDataProvider<T>(c.iterator());
    }

    public static <T> InputDataProvider<T> fromCollectionSource(final Source<? extends Collection<? extends T>> source) {
        // Turns the collection source into an iterator source, so the collection is fetched only
        // when getSourcedIterator calls get().
        final Source<Iterator<? extends T>> s = new Source<Iterator<? extends T>>() {
            public Iterator<? extends T> get() {
                return source.get().iterator();
            }
        };
        return new IteratorInputDataProvider<T>(IteratorTools.getSourcedIterator(s));
    }

    public static <T> InputDataProvider<T> fromIteratorSource(final Source<? extends Iterator<? extends T>> source) {
        final Iterator<? extends T> iterator = IteratorTools.getSourcedIterator(source);
        return new IteratorInputDataProvider<T>(iterator);
    }

    public static <T> InputDataProvider<T> fromIterator(final Iterator<? extends T> it) {
        return new IteratorInputDataProvider<T>(it);
    }

    private static final class IteratorInputDataProvider<T> implements InputDataProvider<T> {

        private final Iterator<? extends T> iterator;

        IteratorInputDataProvider(final Iterator<? extends T> iterator) {
            this.iterator = iterator;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public T next() {
            return iterator.next();
        }

        public void done() {
        }

    }
}
