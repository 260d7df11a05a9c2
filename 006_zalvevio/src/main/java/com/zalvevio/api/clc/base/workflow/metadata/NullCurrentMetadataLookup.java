/*
 * Lookup that reports no columns. getColumnNames returns an immutable empty list, and every
 * getValue call throws CurrentMetadataLookupException naming the requested column.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

import java.util.Collections;
import java.util.List;

/** Returns 'no known columns/values' for all queries. */
public class NullCurrentMetadataLookup implements CurrentMetadataLookup {

    /**
     * Has no state, so this one shared instance can be reused everywhere.
     */
    public static final CurrentMetadataLookup NULL_INSTANCE = new NullCurrentMetadataLookup();

    @Override
    public List<String> getColumnNames() throws CurrentMetadataLookupException {
        return Collections.emptyList();
    }

    @Override
    public MetadataValue getValue(String columnName) throws CurrentMetadataLookupException {
        throw new CurrentMetadataLookupException("No metadata is available; got queried for " + columnName);
    }

}
