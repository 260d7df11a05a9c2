package com.zalvevio.framework.components.fileselector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model that holds each element at most once, in the order the elements were added.
 */
class SetListModel<E> extends AbstractListModel<E> {

    private static final long serialVersionUID = 1L;

    private final List<E> elements = new ArrayList<>();

    @Override
    public int getSize() {
        return elements.size();
    }

    @Override
    public E getElementAt(int index) {
        return elements.get(index);
    }

    /**
     * Adds the element at the end, unless it is in the list already.
     */
    public void addElement(E element) {
        if (!elements.contains(element)) {
            elements.add(element);
            fireIntervalAdded(this, elements.size() - 1, elements.size() - 1);
        }
    }

    /**
     * Removes the elements at the given indices.
     */
    public void removeAll(int[] indices) {
        int[] sorted = indices.clone();
        Arrays.sort(sorted);
        // from the back, so the remaining indices stay valid
        for (int i = sorted.length - 1; i >= 0; i--) {
            int index = sorted[i];
            if (i < sorted.length - 1 && sorted[i + 1] == index) {
                continue;
            }
            elements.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }

    /**
     * Removes all elements.
     */
    public void removeAll() {
        int size = elements.size();
        if (size > 0) {
            elements.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    /**
     * @return the elements, in list order, as they are at the time of the call
     */
    public Enumeration<E> elements() {
        return Collections.enumeration(new ArrayList<>(elements));
    }
}
