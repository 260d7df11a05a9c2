package com.zalvevio.genomics.base.algo.multiplex.table;

import java.util.Collection;
import java.util.List;

/**
 * Generic demultiplexing table abstraction
 *
 */
public class DemultiplexTable
{
    final private List<String> columns;
    final private List<DemultiplexTableRow> rows;
    final private int[] barcodeColumnIndices;
    final private int nameColumnIndex;
    final private Collection<String> auxColumnNames;


    /**
     * Column layout is barcode columns, then the name column, then any auxiliary columns. The
     * lists and array are stored as given, not copied.
     */
    public DemultiplexTable(List<String> columns, List<DemultiplexTableRow> rows, int[] barcodeColumnIndices, int nameColumnIndex, Collection<String> auxColumnNames)
    {
        this.columns = columns;
        this.rows = rows;
        this.barcodeColumnIndices = barcodeColumnIndices;
        this.nameColumnIndex = nameColumnIndex;
        this.auxColumnNames = auxColumnNames;
    }

    /**
     * Get the column index at which the sample name value is stored.
     * @return index of sample name column
     */
    public int getNameColumnIndex()
    {
        return nameColumnIndex;
    }

    /**
     * Get the column index of the barcode column with the given index
     * @param index index of barcode column
     */
    public int getBarcodeColumnIndex(final int index)
    {
        // Maps a barcode ordinal to its column position. An index outside 0..getBarcodesCount()-1
        // throws ArrayIndexOutOfBoundsException.
        return barcodeColumnIndices[index];
    }

    /**
     * Count the number of barcodes in the table
     */
    public int getBarcodesCount()
    {
        return barcodeColumnIndices.length;
    }

    /**
     * Get all the columns of this table
     */
    public List<String> getColumns()
    {
        return columns;
    }

    /**
     * Get all the rows of this table
     */
    public List<DemultiplexTableRow> getRows()
    {
        return rows;
    }

    /**
     * Is this an auxiliary column ?
     * @param columnName column to check
     * @return true if this is considered auxiliary
     */
    public boolean isAuxiliary(String columnName)
    {
        // Matched by exact column name against the auxiliary names given at construction.
        return auxColumnNames.contains(columnName);
    }
}
