/*
 * Serves a fixed collection of column-value entries as a current-metadata lookup. Its static of
 * factories wrap either the entries themselves or the entries that a constant source returns at
 * the time of the call.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConstantCurrentMetadataLookup implements CurrentMetadataLookup {

    private final Collection<? extends MetadataColumnAndValue> entries;

    private ConstantCurrentMetadataLookup(Collection<? extends MetadataColumnAndValue> entries) {
        this.entries = entries;
    }

    @Override
    public List<String> getColumnNames() {
        // Names come in the collection's iteration order, and duplicates are kept.
        List<String> columns = new ArrayList<String>(entries.size());
        for (MetadataColumnAndValue entry : entries) {
            columns.add(entry.getColumnName());
        }
        return columns;
    }

    @Override
    public MetadataValue getValue(String columnName) throws CurrentMetadataLookupException {
        // A linear scan returns the first entry whose name matches. A missing column throws with
        // the available names in the message, for example "No such column x; have [a, b]".
        for (MetadataColumnAndValue entry : entries) {
            if (columnName.equals(entry.getColumnName())) {
                return entry.getColumnValue();
            }
        }
        throw new CurrentMetadataLookupException("No such column " + columnName + "; have " + getColumnNames());
    }

    public static CurrentMetadataLookup of(Collection<? extends MetadataColumnAndValue> entries) {
        return new ConstantCurrentMetadataLookup(entries);
    }

    public static CurrentMetadataLookup of(WorkflowResultConstantMetadataSource constantMetadataSource) {
        return of(constantMetadataSource.getConstantMetadataEntries());
    }

}
