/*
 * Shows an inner table model with a chosen set of column keys hidden, passing every cell, name and
 * key lookup on to the inner model after translating the column index. Indices are worked out on
 * each call from the inner model's current layout and never cached. inner2This subtracts the
 * hidden columns at or before an inner index, and this2Inner searches for the inner index that
 * maps back.
 */
package com.zalvevio.api.main.base.data.experiment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class HiddenColumnsExperimentalSampleClcTableModel extends DelegatingExperimentalSampleClcTableModel implements ExperimentalSampleClcTableModel {


    private final ExperimentalSampleClcTableModel inner;

    /**
     * Keys the inner model lacks have no effect, because every use first checks that
     * inner.getColumn returns 0 or more.
     */
    private final Set<ColumnKey<?>> hiddenColumns;

    public HiddenColumnsExperimentalSampleClcTableModel(ExperimentalSampleClcTableModel inner, ColumnKey<?>... hiddenColumns) {
        super(inner);
        this.inner = inner;
        this.hiddenColumns = new HashSet<ColumnKey<?>>(Arrays.asList(hiddenColumns));
    }

    @Override
    public Object getValueAt(int row, int column) {
        return inner.getValueAt(row, this2Inner(column));
    }

    @Override
    public String getColumnName(int column) {
        return inner.getColumnName(this2Inner(column));
    }

    @Override
    public int getColumnCount() {
        int count = 0;
        for (ColumnKey<?> key : hiddenColumns) {
            if (0 <= inner.getColumn(key))
                count++;
        }
        return inner.getColumnCount() - count;
    }

    @Override
    public int getColumn(ColumnKey<?> columnEnum) {
        return inner2This(inner.getColumn(columnEnum));
    }

    @Override
    public ColumnKey<?> getColumnEnum(int column) {
        return inner.getColumnEnum(this2Inner(column));
    }

    /**
     * The search starts at col because an inner index is never below its visible index. A hidden
     * column maps to the same value as the column before it, so the first match is the visible
     * one. Example with a key hidden at inner 2: inner 0..3 map to 0,1,1,2, so visible 2 gives
     * inner 3. Past the last visible column nothing matches and an AssertionError is thrown.
     */
    private int this2Inner(int col) {
        int n = inner.getColumnCount();
        for (int i = col; i < n; i++) {
            if (inner2This(i) == col)
                return i;
        }
        throw new AssertionError();
    }

    /**
     * A negative input such as -1 (a key not found) stays -1, since only hidden columns at index 0
     * or above are counted.
     */
    private int inner2This(int col) {
        int adjustment = 0;
        for (ColumnKey<?> columnKey : hiddenColumns) {
            int innerCol = inner.getColumn(columnKey);
            if (0 <= innerCol && innerCol <= col)
                adjustment++;
        }
        return col - adjustment;
    }

}
