package com.zalvevio.api.base.util.iterator;

/**
 * Walks an array of references from a start position up to an exclusive end. The array elements
 * themselves are returned, so callers share them with the array. moveTo sets the next index
 * without bounds checks.
 */
public final class ObjectArrayIterator<T extends Object> implements MovableObjectIterator<T> {
    private final T[] array;
    private int position;
    private final int end;

    public ObjectArrayIterator(final T[] array) {
        this.array = array;
        this.position = 0;
        this.end = array.length;
    }

    /**
     * Start and end are not validated; an end past the array length throws at next.
     */
    public ObjectArrayIterator(final T[] array, final int start, final int end) {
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
    public T next() {
        this.position++;
        // Increments before reading, so the element at the old position is returned.
        return this.array[this.position - 1];
    }

    /**
     * Removal of elements from the underlying array is not supported.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean hasNext() {
        return this.position < this.end;
    }
}
