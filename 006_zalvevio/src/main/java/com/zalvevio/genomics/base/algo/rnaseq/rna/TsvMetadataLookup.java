/*
 * Answers metadata queries from tab-separated text whose first row holds column headers and whose
 * first column holds object names; a value is found by matching the object's name to a row and the
 * column name to a header.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Arrays;
import java.util.List;

import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;

public final class TsvMetadataLookup implements MetadataLookup
{
    private final String[][] cells;
    /** Row of each name in first column */
    private ObjectIntHashMap<String> nameToRow;
    /** Column index of each header */
    private ObjectIntHashMap<String> columnNameToColumnIndex;


    public TsvMetadataLookup(String tsvTable) {
        // Rows split on LF or CRLF. String.split drops trailing empty strings, so trailing blank
        // lines vanish and a row can have fewer cells than the header.
        String[] rows = tsvTable.split("\\r?\\n");
        cells = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            cells[i] = rows[i].split("\\t");
        }

        nameToRow = new ObjectIntHashMap<>();
        // Row 0 is the header and is skipped. When a name appears twice, the later row wins.
        for (int i=1; i<cells.length; i++) {
            nameToRow.put(cells[i][0], i);
        }
        columnNameToColumnIndex = new ObjectIntHashMap<>();
        for (int i = 0; i < cells[0].length; i++) {
            columnNameToColumnIndex.put(cells[0][i], i);
        }
    }

    @Override
    public List<String> getColumnNames()
            throws MetadataLookupException {
        return Arrays.asList(cells[0]);
    }

    @Override
    public MetadataValue getValueOrFail(ClcObject object, String columnName)
            throws NoMetadataForObjectException,
            NoMetadataForColumnException,
            MetadataLookupException
    {
        int row = nameToRow.getIfAbsent(object.getName(), -1);
        // -1 marks a name not found; row 0 is never stored, so a matched row is always a data row.
        if (row <= 0) {
            throw new NoMetadataForObjectException(object);
        }
        int column = columnNameToColumnIndex.getIfAbsent(columnName, -1);
        // Also covers rows that are shorter than the header because trailing empty cells were
        // dropped when splitting.
        if (column < 0 || cells[row].length <= column) {
            throw new NoMetadataForColumnException(object, columnName);
        }
        return MetadataValue.stringValue(cells[row][column]);
    }
}
