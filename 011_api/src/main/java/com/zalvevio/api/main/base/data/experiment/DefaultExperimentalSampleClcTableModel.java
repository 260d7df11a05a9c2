/*
 * Presents one experimental sample as a table whose columns are the sample's standard columns
 * followed by its custom columns. getColumnEnum and getColumn translate between table index and
 * column key in that order. getValueAt resolves the key to the sample's column and reads one cell.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;

/**
 * Default implementation of <code>ExperimentalSampleClcTableModel</code>.
 */
public final class DefaultExperimentalSampleClcTableModel implements ExperimentalSampleClcTableModel {

    protected final ExperimentalSample sample;

    public DefaultExperimentalSampleClcTableModel(ExperimentalSample sample) {
        this.sample = sample;
    }

    @Override
    public int getColumnCount() {
        // Both key lists are re-read on every call, so the table follows changes to the sample's
        // columns.
        return sample.getSampleColumnEnums().size() + sample.getCustomColumnEnums().size();
    }

    @Override
    public String getColumnName(int column) {
        return getColumnEnum(column).getName();
    }

    @Override
    public String getHeaderText() {
        return null;
    }

    @Override
    public int getRowCount() {
        return sample.getRowCount();
    }

    @Override
    public Object getValueAt(int row, int col) {
        final ColumnKey<?> colEnum = getColumnEnum(col);
        final Column<?> column;
        if (colEnum instanceof SampleColumnEnum) {
             column = sample.getSampleColumn((SampleColumnEnum<?>)colEnum);
        } else {
            column = sample.getCustomColumn((CustomColumnEnum<?>)colEnum);
        }
        // Each cell read makes a new iterator, jumps to the row and reads one value, so no
        // iterator state is shared between calls.
        final MovableObjectIterator<?> iterator = column.getMovableObjectIterator();
        iterator.moveTo(row);
        return iterator.next();
    }

    @Override
    public int getColumn(ColumnKey<?> columnEnum) {
        final int sampleIndex = sample.getSampleColumnEnums().indexOf(columnEnum);
        if (0 <= sampleIndex) {
            return sampleIndex;
        }
        final int customIndex = sample.getCustomColumnEnums().indexOf(columnEnum);
        if (0 <= customIndex) {
            return sample.getSampleColumnEnums().size() + customIndex;
        }
        // Returned when the key is in neither list.
        return (-1);
    }

    @Override
    public ColumnKey<?> getColumnEnum(int column) {
        int sampleColumnCount = sample.getSampleColumnEnums().size();
        if (column < sampleColumnCount) {
            return sample.getSampleColumnEnums().get(column);
        } else {
            // Indices past the sample columns map into the custom list; e.g. with 3 sample
            // columns, table column 4 is custom column 1.
            return sample.getCustomColumnEnums().get(column - sampleColumnCount);
        }
    }

}
