/*
 * Walks a primitive int array from a start position up to an exclusive end. Values are returned
 * boxed as Integer. Removal throws, since the backing array has fixed size.
 */
package com.zalvevio.api.base.util.iterator;

/**
 * Wraps an Integer array to return the values of the array in an iterator.
 */
public final class IntegerArrayObjectIterator implements MovableObjectIterator<Integer> {
    private final int[] array;
    private int position;
    private final int end;

    public IntegerArrayObjectIterator(final int[] array) {
        this.array = array;
        this.position = 0;
        this.end = array.length;
    }

    /**
     * Start and end are not checked; hasNext relies only on end, so an end past the array throws
     * at next.
     */
    public IntegerArrayObjectIterator(final int[] array, final int start, final int end) {
        this.array = array;
        this.position = start;
        this.end = end;
    }

    @Override
    public void moveTo(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return this.position;
    }
    
    @Override
    public Integer next() {
        this.position++;
        // The primitive at the old position is autoboxed to satisfy the Integer return type.
        return this.array[this.position - 1];
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean hasNext() {
        return this.position < this.end;
    }
}
