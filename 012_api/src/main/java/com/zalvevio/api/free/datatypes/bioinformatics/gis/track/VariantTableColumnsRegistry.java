package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry for variant modules to inform about other modules' columns in the {@link VariantTableModel variant table}.
 */
public class VariantTableColumnsRegistry {
    /**
     * Static and shared by all callers. Each list keeps registration order, and repeated
     * registrations append rather than replace.
     */
    private static final Map<String, List<VariantTableColumn>> COLUMN_TO_SUBSEQUENT = new HashMap<>();

    /**
     * Register column to add after another column when variant table model is created.
     *
     * @param columnName column to add after
     * @param newColumns the column to add
     */
    public static void addAfter(String columnName, VariantTableColumn... newColumns) {
        // The list for a name is created on its first registration; registering the same column
        // again adds it a second time.
        List<VariantTableColumn> columns = COLUMN_TO_SUBSEQUENT.get(columnName);
        if (columns == null) {
            columns = new ArrayList<>();
            COLUMN_TO_SUBSEQUENT.put(columnName, columns);
        }
        columns.addAll(Arrays.asList(newColumns));
    }

    /**
     * Get list of columns registered to be added after another named column
     *
     * @param columnName the column to process
     * @return registered columnns
     */
    public static List<VariantTableColumn> getColumnsAfter(String columnName) {
        // Returns the registered list itself rather than a copy, or an immutable empty list for
        // names never registered.
        List<VariantTableColumn> columns = COLUMN_TO_SUBSEQUENT.get(columnName);
        return columns != null ? columns : Collections.emptyList();
    }

    /**
     * Clears the registry.
     */
    public static void clear() {
        COLUMN_TO_SUBSEQUENT.clear();
    }
}
