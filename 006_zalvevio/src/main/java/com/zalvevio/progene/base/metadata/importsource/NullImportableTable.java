/*
 * Stands in as an empty table, with no columns, no rows and the fixed name "No table".
 */
package com.zalvevio.progene.base.metadata.importsource;

import java.util.Collections;
import java.util.List;

public class NullImportableTable implements ImportableTable {
    /**
     * Shared instance. isSameAs uses identity, so this object matches only itself.
     */
    public static final ImportableTable NULL_INSTANCE = new NullImportableTable();

    @Override
    public List<? extends ImportableTableColumn> getColumns() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends ImportableTableRow> getRows() {
        return Collections.emptyList();
    }

    @Override
    public String getName() {
        return "No table";
    }

    @Override
    public boolean isSameAs(ImportableTable that) {
        return this == that;
    }
}
