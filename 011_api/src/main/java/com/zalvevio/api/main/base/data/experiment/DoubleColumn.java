package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableDoubleIterator;

/**
 * Column of data with the type "Double".
 */
public interface DoubleColumn extends Column<Double> {

    /**
     * Reads values as primitives, with no boxing per row.
     */
    public MovableDoubleIterator getMovableDoubleIterator();

    /**
     * May return the backing array itself, so writes to it can change the column.
     */
    public double[] toDoubleArray();

}
