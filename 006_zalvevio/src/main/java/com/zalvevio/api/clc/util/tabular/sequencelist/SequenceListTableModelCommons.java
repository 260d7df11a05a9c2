/*
 * Reports, for each column of a table model, whether any row holds a non-null value whose text is
 * not empty, returning one boolean per column in column order. When the model has more than
 * A_LOT_OF_SEQUENCES rows, the scan is skipped and every column is reported as having values.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import java.util.Arrays;

import javax.swing.table.TableModel;

public class SequenceListTableModelCommons
{
    // if there are more rows than this, all columns are assumed to have values
    public static final int A_LOT_OF_SEQUENCES = 10000;

    public static boolean[] checkIfColumnsHaveValues(TableModel model)
    {
        final int ncols = model.getColumnCount();
        final int nrows = model.getRowCount();
        final boolean[] columnsHaveValues = new boolean[ncols];

        // The test is strictly greater, so exactly 10000 rows are still scanned, while 10001 rows
        // skip the scan.
        if (nrows > A_LOT_OF_SEQUENCES)
        {
            Arrays.fill(columnsHaveValues, true);
        }
        else
        {
            for (int col = 0; col < ncols; col++)
            {
                columnsHaveValues[col] = false;
                for (int row = 0; row < nrows; row++)
                {
                    final Object value = model.getValueAt(row, col);
                    // A value counts when it is not null and its toString is not empty. Each
                    // column's scan stops at its first hit, so the worst case is nrows times ncols
                    // getValueAt calls, for example 10000 × 20 = 200000.
                    if (value != null && !value.toString().equals(""))
                    {
                        columnsHaveValues[col] = true;
                        break;
                    }
                }
            }
        }
        return columnsHaveValues;
    }
}
