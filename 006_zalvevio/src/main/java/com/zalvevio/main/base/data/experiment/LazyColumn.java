package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.plugins.microarray.object.value.LazyColumnValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A column backed by a lazy container.
 */
final class LazyColumn<E> extends AbstractLazyColumn<E, E> {
    /**
     * Create lazy column.
     *
     * @param  lazyReferenceParent
     * @param  length
     */
    public LazyColumn(LazyReference<?> lazyReferenceParent, int length) {
        super(lazyReferenceParent, 10000, length);
    }


    /**
     * Create lazy column from iterator.
     *
     * @param  lazyReferenceParent
     * @param  itr
     * @param  count
     * @return a new lazy column filled from the iterator
     */
    static <E> LazyColumn<E> createFromIterator(LazyReference<?> lazyReferenceParent, Iterator<? extends E> itr, int count) {
        // The list is checked out, filled and checked back in, so the returned column already
        // holds the data.
        LazyColumn<E> result = new LazyColumn<E>(lazyReferenceParent, count);
        IoList<E> data = result.checkOutList();
        data.replace(0, 0, count, itr, null);
        result.checkInList(data);
        return result;
    }

    
    /**
     * Create lazy column holding the elements of the provided array.
     *
     * @param  lazyReferenceParent
     * @param  elements
     * @return a new lazy column
     */
    static <E> LazyColumn<E> createFromArray(LazyReference<?> lazyReferenceParent, E[] elements) {
        LazyColumn<E> result = new LazyColumn<E>(lazyReferenceParent, elements.length);
        IoList<E> data = result.checkOutList();
        // Appends to the checked-out list, whereas createFromIterator uses replace with an
        // explicit count.
        data.addAll(Arrays.asList(elements));
        result.checkInList(data);
        return result;
    }


    /**
     * Create lazy column from another column.
     * 
     * @param  lazyReferenceParent
     * @param  c
     * @return a new lazy column
     */
    static <E> LazyColumn<E> createFromColumn(LazyReference<?> lazyReferenceParent, Column<? extends E> c) {
        // The length comes from the source column, so its iterator must yield at least that many
        // elements.
        return createFromIterator(lazyReferenceParent, c.getMovableObjectIterator(), c.getLength());
    }

    @Override
    public MovableObjectIterator<E> getMovableObjectIterator() {
        // The iterator starts at index 0 of the checked-out list.
        IoList<E> data = checkOutList();
        return data.movableIterator(0);
    }

    @Override
    public String toString() {
        return "LazyColumn[" + getLength() + "]";
    }


    LazyColumn() {
    }

    @Override
    public void restoreState(Object inputValue) throws ObjectStreamException {
        LazyColumnValue value = (LazyColumnValue)inputValue;
        super.restoreStateAbstractLazyColumn(value);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        LazyColumnValue value = new LazyColumnValue();
        super.writeReplaceAbstractLazyColumn(value);
        return value;
    }
}
