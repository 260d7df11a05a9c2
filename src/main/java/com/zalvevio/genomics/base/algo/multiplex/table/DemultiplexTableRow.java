package com.zalvevio.genomics.base.algo.multiplex.table;

import java.util.List;

/**
 * One row of a {@link DemultiplexTable}: a value per column, in the order of
 * {@link DemultiplexTable#getColumns()}.
 */
public class DemultiplexTableRow
{
    final private List<String> values;

    /**
     * The list is stored as given, not copied.
     */
    public DemultiplexTableRow(List<String> values)
    {
        this.values = values;
    }

    /**
     * Get the value of the column with the given index
     * @param columnIndex index of the column
     * @return the value, which may be null
     */
    public String getValue(final int columnIndex)
    {
        return values.get(columnIndex);
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
