/*
 * Forwards every table model call unchanged to the model given at construction; since the class is
 * not final, a subclass can override single methods and keep the forwarding for the rest.
 */
package com.zalvevio.api.main.base.data.experiment;

/**
 * Class that delegates all calls to an internal <code>ExperimentalSampleClcTableModel</code>.
 */
public class DelegatingExperimentalSampleClcTableModel implements ExperimentalSampleClcTableModel {

    /**
     * Every result comes from this model; a null model makes each call throw a
     * NullPointerException.
     */
    private final ExperimentalSampleClcTableModel inner;

    public DelegatingExperimentalSampleClcTableModel(ExperimentalSampleClcTableModel inner) {
        this.inner = inner;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return inner.getValueAt(row, column);
    }

    @Override
    public String getColumnName(int column) {
        return inner.getColumnName(column);
    }

    @Override
    public int getColumn(ColumnKey<?> columnEnum) {
        return inner.getColumn(columnEnum);
    }

    @Override
    public int getRowCount() {
        return inner.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return inner.getColumnCount();
    }

    @Override
    public ColumnKey<?> getColumnEnum(int column) {
        return inner.getColumnEnum(column);
    }

    @Override
    public String getHeaderText() {
        return inner.getHeaderText();
    }

}
