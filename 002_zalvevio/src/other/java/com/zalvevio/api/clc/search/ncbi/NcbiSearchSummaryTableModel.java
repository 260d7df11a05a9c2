/*
 * Table model that shows NCBI sequence search hits, one summary per row, in five fixed columns.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SummaryTableModel;

import java.util.List;

public class NcbiSearchSummaryTableModel extends SummaryTableModel {

    private static final long serialVersionUID = 4893796063866358803L;
    String[] columnNames =
    {
        "Hit", "Accession", "Description", "Modification Date", "Length"
    };

    public NcbiSearchSummaryTableModel(List<SeqDbSummary> summaries) {
        super(summaries);
    }

    @Override
    public int[] getColumnSizes() {
        // One relative width per entry in columnNames and in the same order, so both must change
        // together; Description gets the widest share.
        return new int[]{
                    1, 2, 8, 2, 2
                };
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }


    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        final String l = summaries.get(rowIndex).length;
        // Length is -1 when the summary's length text is null, empty or not an integer (e.g. abc
        // or 1.5), otherwise its parsed value, so the column always holds an Integer.
        Integer length = new Integer(-1);
        try {
            if (l != null && l.length() > 0) {
                length = Integer.valueOf(l);
            }
        } catch (NumberFormatException ne) {
            //Don't care
        }

        try {
            // Column order must match columnNames: hit order, accession, description, update date,
            // then the parsed length.
            switch (columnIndex) {
                case 0:
                    return summaries.get(rowIndex).arrivalOrder;
                case 1:
                    return summaries.get(rowIndex).accession;
                case 2:
                    return summaries.get(rowIndex).definition;
                case 3:
                    return summaries.get(rowIndex).updateDate;
                case 4:
                    return length;
                default:
                    return null;
            }
        } catch (NumberFormatException ne) {
            throw ne;
        }

    }
}
