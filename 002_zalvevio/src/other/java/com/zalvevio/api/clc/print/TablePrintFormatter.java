/*
 * Splits a wide table model into narrower ClcReportTableModel pieces of at most a given column
 * count. It can optionally repeat the first column, holding the row names, in every piece. split
 * computes the number of pieces and their column ranges. getSubtable copies the column names and
 * the cell values, which must be Strings, for one range.
 */
package com.zalvevio.api.clc.print;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;

import javax.swing.table.TableModel;

/**
 * This class represents a table print formatter class
 */
public class TablePrintFormatter
{
    public static TableModel[] split(TableModel rtm, boolean copyRowNames, int maxHorisontalNumberOfColumns)
    {
        int columnSkip = copyRowNames ? 1 : 0;

        int numberOfColumns = rtm.getColumnCount();

        // Example: 10 columns, copyRowNames true, max 4 gives ceil(9 / 3) = 3 pieces holding data
        // columns 1-3, 4-6 and 7-9, each preceded by column 0.
        int nSplits = (int) Math.ceil((numberOfColumns - columnSkip) * 1.0 / ((double) maxHorisontalNumberOfColumns - columnSkip));

        boolean columnTitles = false;

        // Titles are copied only if some column has a non-empty name; otherwise each piece gets a
        // zero-length header.
        for (int i = 0; i < rtm.getColumnCount(); i++)
        {
            if (!rtm.getColumnName(i).equals(""))
            {
                columnTitles = true;
                break;
            }
        }


        TableModel[] data = new TableModel[nSplits];

        int start = columnSkip;

        for (int i = 0; i < data.length; i++)
        {
            int stop = start + maxHorisontalNumberOfColumns - columnSkip;
            data[i] = getSubtable(rtm, columnSkip, start, stop, columnTitles);
            start = stop;
        }
        return data;
    }

    private static TableModel getSubtable(TableModel rtm, int columnSkip, int start, int stop, boolean columnTitles)
    {
        // The last range is clamped: with 8 columns in the example above, the third range 7-10
        // becomes 7-8, giving two columns including the row names.
        stop = Math.min(stop, rtm.getColumnCount());
        int nColumns = columnSkip + (stop - start);
        String[] columnNames = columnTitles ? (new String[nColumns]) : (new String[0]);

        // without column titles the header stays empty
        if (columnTitles)
        {
            if (columnSkip == 1)
            {
                columnNames[0] = rtm.getColumnName(0);
            }

            for (int i = start; i < stop; i++)
            {
                columnNames[i - start + columnSkip] = rtm.getColumnName(i);
            }
        }

        String[][] data = new String[rtm.getRowCount()][nColumns];

        if (columnSkip == 1)
        {
            for (int i = 0; i < rtm.getRowCount(); i++)
            {
                // Cells are cast to String, so a model holding other types throws
                // ClassCastException.
                data[i][0] = (String) rtm.getValueAt(i, 0);
            }
        }

        for (int i = 0; i < rtm.getRowCount(); i++)
        {
            for (int j = start; j < stop; j++)
            {
                data[i][j - start + columnSkip] = (String) rtm.getValueAt(i, j);
            }
        }

        return new ClcReportTableModel(columnNames, data);
    }
}
