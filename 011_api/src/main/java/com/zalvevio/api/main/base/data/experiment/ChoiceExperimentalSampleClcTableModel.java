/*
 * Forwards every table-model call to whichever ExperimentalSampleClcTableModel the Source returns
 * at that moment. One instance can therefore stand in for a model that is swapped over time. If
 * the source yields null, each call throws a NullPointerException.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.Source;

/**
 * Table model that delegates every call to the model currently supplied by the source.
 */
public class ChoiceExperimentalSampleClcTableModel implements ExperimentalSampleClcTableModel {

    /**
     * The source is asked afresh on every call and its answer is never cached. A caller that reads
     * getRowCount and then getValueAt may be answered by two different models if the source
     * switches in between.
     */
    private final Source<ExperimentalSampleClcTableModel> source;

    public ChoiceExperimentalSampleClcTableModel(Source<ExperimentalSampleClcTableModel> source) {
        this.source = source;
    }

    @Override
    public int getColumn(ColumnKey<?> columnEnum) {
        return source.get().getColumn(columnEnum);
    }

    @Override
    public ColumnKey<?> getColumnEnum(int column) {
        return source.get().getColumnEnum(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return source.get().getValueAt(row, column);
    }

    @Override
    public String getColumnName(int column) {
        return source.get().getColumnName(column);
    }

    @Override
    public int getRowCount() {
        return source.get().getRowCount();
    }

    @Override
    public int getColumnCount() {
        return source.get().getColumnCount();
    }

    @Override
    public String getHeaderText() {
        return source.get().getHeaderText();
    }
}
