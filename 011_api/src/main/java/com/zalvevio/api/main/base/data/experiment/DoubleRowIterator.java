package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;

/**
 * Iterator over rows in a <code>Experiment</code>.
 */
public interface DoubleRowIterator extends MovableObjectIterator<double[]> {

    /**
     * Whether the current row has NaN values, i.e. the result of
     * calling next() contains NaN values.
     *
     * @return true if the current row has NaN values.
     */
    public boolean rowHasNaN();

    /**
     * Whether the current row has positive or negative infinity
     * values, i.e. the result of calling next() contains positive
     * or negative infinity values
     *
     * @return true if the current row has infinity values
     */
    public boolean rowHasInf();

    /**
     * Whether the current row is valid.
     *
     * @return true if the current row is valid
     */
    public boolean isRowValid();


}
