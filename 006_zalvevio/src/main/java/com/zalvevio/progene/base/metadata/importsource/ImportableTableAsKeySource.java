/*
 * Turns an importable table into a key source by collecting the display strings of its key column.
 * Keys are computed on the first getKeys call and cached for the life of this object, so later
 * changes in the table are not picked up.
 */
package com.zalvevio.progene.base.metadata.importsource;

import com.zalvevio.base.algo.metadata.AutoAssociateMatchingDeterminer;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImportableTableAsKeySource implements AutoAssociateMatchingDeterminer.KeySource {
    private final ImportableTable importableTable;
    private Set<String> keys;

    public ImportableTableAsKeySource(ImportableTable importableTable) {
        this.importableTable = importableTable;
    }

    @Override
    public String getName() {
        return importableTable.getName();
    }

    @Override
    public Set<String> getKeys() {
        // The empty set is non-null too, so a table without keys is also computed only once.
        // ImportableTableException from loading the table propagates unchecked from here and
        // leaves the cache empty.
        if (keys == null) {
            keys = determineKeys();
        }
        return keys;
    }

    /**
     * Uses the first column flagged as key and ignores any later flagged ones. No key column or no
     * rows gives an immutable empty set. Null display values are skipped and repeats collapse, so
     * rows with keys A, B, A give the set {A, B}.
     */
    private Set<String> determineKeys() {
        List<? extends ImportableTable.ImportableTableRow> rows = importableTable.getRows();
        List<? extends ImportableTable.ImportableTableColumn> columns = importableTable.getColumns();
        ImportableTable.ImportableTableColumn keyColumn = null;
        for (ImportableTable.ImportableTableColumn column : columns) {
            if (column.isKeyColumn()) {
                keyColumn = column;
                break;
            }
        }

        if (rows.isEmpty() || keyColumn == null) {
            return Collections.emptySet();
        }

        Set<String> result = new HashSet<>();
        for (ImportableTable.ImportableTableRow row : rows) {
            String displayValue = row.getDisplayValue(keyColumn);
            if (displayValue != null) {
                result.add(displayValue);
            }
        }
        return result;
    }
}
