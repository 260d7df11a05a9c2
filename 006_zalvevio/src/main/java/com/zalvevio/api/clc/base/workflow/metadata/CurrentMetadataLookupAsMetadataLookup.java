/*
 * Adapts a current-metadata lookup to the object-based MetadataLookup interface. The object plays
 * no part in finding a value and appears only in error messages, so every object gets the same
 * value for a given column.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;

public class CurrentMetadataLookupAsMetadataLookup implements MetadataLookup {

    private final CurrentMetadataLookup currentMetadataLookup;

    public CurrentMetadataLookupAsMetadataLookup(CurrentMetadataLookup currentMetadataLookup) {
        this.currentMetadataLookup = currentMetadataLookup;
    }

    @Override
    public List<String> getColumnNames() throws MetadataLookupException {
        // Passes the column names through unchanged.
        return currentMetadataLookup.getColumnNames();
    }

    @Override
    public MetadataValue getValueOrFail(ClcObject object, String columnName)
    throws NoMetadataForObjectException, NoMetadataForColumnException,
    MetadataLookupException {
        // Checking the name list first lets an unknown column surface as
        // NoMetadataForColumnException rather than as a wrapped lookup failure.
        Collection<String> columnNames = currentMetadataLookup.getColumnNames();
        if (columnNames.contains(columnName)) {
            try {
                return currentMetadataLookup.getValue(columnName);
            } catch (CurrentMetadataLookupException e) {
                throw new MetadataLookupException(
                    "Failed to look up " + columnName + " for " + object.getName(), e
                );
            }
        } else {
            throw new NoMetadataForColumnException(object, columnName);
        }
    }

}
