package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcTableModel;

/**
 * A table model whose columns can be found by ColumnKey as well as by index.
 */
public interface ExperimentalSampleClcTableModel extends ClcTableModel
{

    /**
     * Gets index of the column represented by {@code key}.
     * @param key the key of the column
     * @return Index of the column represented by {@code key} or {@code -1} if no such column is available.
     */
    int getColumn(ColumnKey<?> key);

    ColumnKey<?> getColumnEnum(int index);
    
}
