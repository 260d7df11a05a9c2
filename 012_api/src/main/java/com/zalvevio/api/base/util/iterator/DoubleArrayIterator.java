/*
 * Walks a double array from a start position up to an exclusive end, returning primitive doubles.
 * Positions can be set freely with moveTo.
 */
package com.zalvevio.api.base.util.iterator;

/**
 * Wraps a double array to return the values of the array in an iterator.
 */
public final class DoubleArrayIterator implements MovableDoubleIterator {
    private final double[] array;
    private int position;
    private final int end;

    public DoubleArrayIterator(final double[] array) {
        this.array = array;
        this.position = 0;
        this.end = array.length;
    }

    /**
     * Start and end are not checked against the array length; a bad range fails only when next
     * reads the array.
     */
    public DoubleArrayIterator(final double[] array, final int start, final int end) {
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
    public double next() {
        // Advances first, then returns the element at the old position.
        this.position++;
        return this.array[this.position - 1];
    }

    @Override
    public boolean hasNext() {
        return this.position < this.end;
    }
}
