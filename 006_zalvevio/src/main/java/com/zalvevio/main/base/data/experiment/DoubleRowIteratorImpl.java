/*
 * Reads several double columns in step and returns one row of values for each call to next. It
 * also records whether that row holds a NaN or an infinite value. The row count comes only from
 * the first column. moveTo repositions every column iterator together with the row index.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableDoubleIterator;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.DoubleRowIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

final class DoubleRowIteratorImpl implements DoubleRowIterator {

    private final List<MovableDoubleIterator> columnIterators;
    private final int rowCount;
    /**
     * Every call to next reuses this array, so a row a caller keeps is overwritten by the
     * following call.
     */
    private final double[] currentRow;

    private int currentRowIndex = 0;
    private boolean hasNaN, hasInf;

    public DoubleRowIteratorImpl(List<DoubleColumn> columns) {
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("Cannot create row iterator for 0 columns");
        }

        this.rowCount = columns.get(0).getLength();
        this.currentRow = new double[columns.size()];
        this.columnIterators = new ArrayList<MovableDoubleIterator>(columns.size());

        for (DoubleColumn col : columns) {
            columnIterators.add(col.getMovableDoubleIterator());
        }
    }

    public boolean hasNext() {
        return currentRowIndex < rowCount;
    }

    public double[] next() {
        if (currentRowIndex == rowCount) {
            throw new NoSuchElementException();
        }
        // The flags are reset for each row, so they describe only the row most recently returned.
        // For example, the row {1.0, NaN} sets hasNaN, and isRowValid then returns false.
        hasNaN = hasInf = false;
        for (int i = 0, n = columnIterators.size(); i < n; i++) {
            double v = columnIterators.get(i).next();
            currentRow[i] = v;
            hasNaN = hasNaN || Double.isNaN(v);
            hasInf = hasInf || Double.isInfinite(v);
        }
        currentRowIndex++;
        return currentRow;
    }

    /**
     * This method does not check bounds and does not reset hasNaN or hasInf. Those flags keep
     * describing the last row that next read.
     */
    public void moveTo(int row) {
        for (int i = 0, n = columnIterators.size(); i < n; i++) {
            columnIterators.get(i).moveTo(row);
        }
        currentRowIndex = row;
    }

    public int getPosition() {
        return currentRowIndex;
    }
    
    public boolean rowHasNaN() {
        return hasNaN;
    }
    public boolean rowHasInf() {
        return hasInf;
    }
    
    public boolean isRowValid() {
        return !(hasNaN || hasInf);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
