/*
 * Adapts a Swing ListModel to Java iteration: asTypedIterator walks the indices from zero,
 * asTypedIterable hands out a new such iterator on each iterator() call, and asTypedList collects
 * one pass into a List.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.util.IteratorTools;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.ListModel;

public class ListModelTools {

    private ListModelTools() {
    }

    public static <E> Iterator<E> asTypedIterator(final ListModel<E> listModel) {
        return new Iterator<E>() {
            private int i = 0;
            // The size is read once, when the iterator is created, so one pass covers the elements
            // counted at that moment.
            private final int n = listModel.getSize();

            @Override
            public boolean hasNext() {
                return i < n;
            }

            @Override
            public E next() {
                if (i == n) {
                    throw new NoSuchElementException();
                }
                // Post-increment returns the element at the current index and then advances; for a
                // model of size 2 the calls yield indices 0 and 1, and a third call throws.
                return listModel.getElementAt(i++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public static <E> Iterable<E> asTypedIterable(final ListModel<E> listModel) {
        return new Iterable<E>() {
            @Override
            public Iterator<E> iterator() {
                return asTypedIterator(listModel);
            }
        };
    }

    public static <E> List<E> asTypedList(ListModel<E> listModel) {
        return IteratorTools.getList(asTypedIterator(listModel));
    }
}
