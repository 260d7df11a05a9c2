/*
 * Walks several double columns in lockstep, handing out one row at a time as an array holding the
 * current value of each column. The constructor opens one movable iterator per column. nextRow
 * advances all of them together and records whether that row holds NaN or infinity, which
 * rowHasNaN, rowHasInf and isRowValid then report. moveTo repositions every iterator and the row
 * counter, so later reads start at the given row.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableDoubleIterator;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.DoubleRowIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

final class DoubleColumnRowIterator implements DoubleRowIterator {

    private final List<MovableDoubleIterator> iterators;
    private final int length;
    private final double[] values;
    private int position = 0;
    private boolean hasNaN;
    private boolean hasInf;

    public DoubleColumnRowIterator(List<DoubleColumn> columns) {
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("Cannot create row iterator for 0 columns");
        }
        // The row count comes from the first column alone, so hasNext stops after that many rows
        // whatever the lengths of the other columns.
        length = columns.get(0).getLength();
        // This one array is filled and returned by every nextRow call, so a caller that keeps a
        // row past the next call must copy it.
        values = new double[columns.size()];
        iterators = new ArrayList<MovableDoubleIterator>(columns.size());
        for (DoubleColumn column:columns) {
            iterators.add(column.getMovableDoubleIterator());
        }
    }

    public boolean hasNext() {
        return position < length;
    }

    public double[] nextRow() {
        if (position == length) {
            throw new NoSuchElementException();
        }
        // Both flags are reset here so they describe only the row being read now, not any earlier
        // row.
        hasNaN = hasInf = false;
        for (int i = 0,size = iterators.size();i<size;i++) {
            double d = iterators.get(i).next();
            values[i] = d;
            hasNaN = hasNaN || Double.isNaN(d);
            hasInf = hasInf || Double.isInfinite(d);
        }
        position++;
        return values;
    }

    public void moveTo(int newPosition) {
        for(int i = 0, size = iterators.size();i<size;i++) {
            iterators.get(i).moveTo(newPosition);
        }
        // Updating position keeps hasNext and nextRow counting against length from the new row.
        position = newPosition;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Only valid after call to nextRow
     */
    public boolean rowHasNaN() {
        return hasNaN;
    }
    /**
     * Only valid after call to nextRow
     */
    public boolean rowHasInf() {
        return hasInf;
    }

    public boolean isRowValid() {
        if (hasNaN) {
            return false;
        }
        if (hasInf) {
            return false;
        }
        return true;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

	public double[] next() {
		return nextRow();
	}


}
